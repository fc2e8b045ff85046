/*
 * Holds an integer key paired with a typed value; data class gives value equality.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

data class IntKeyValue<T>(val key:Int,val value:T)

/*
 * Immutable pairing of an integer number with a string value.
 */
package kd.bos.olapServer2.dataSources

data class IntStringPair(val number: Int, val value: String)

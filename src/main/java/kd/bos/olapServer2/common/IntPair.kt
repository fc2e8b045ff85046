/*
 * Pairs an Int key with a value; data-class equality compares both fields.
 */
package kd.bos.olapServer2.common

data class IntPair<T>(val key: Int, val value: T)

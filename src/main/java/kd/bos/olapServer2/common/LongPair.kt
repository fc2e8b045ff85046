/*
 * An immutable data class pairing a Long key with a value of any type.
 */
package kd.bos.olapServer2.common

data class LongPair<T>(val key: Long, val value: T)

/*
 * The read-only contract of a fixed-size bit set: its size and a lookup for each bit.
 */
package kd.bos.olapServer2.collections

/**
 * 只读位集
 */
interface IImmutableBitSet {
    val size: Int
    operator fun get(index: Int): Boolean
}

/*
 * Bit set of the given size in which every index reads as true.
 */
package kd.bos.olapServer2.collections

class AlwaysTrueList(override val size: Int) : IImmutableBitSet {
    override fun get(index: Int): Boolean = true

}

/*
 * Holds a cube's dimensions, reports its parent as Cube[name], and keeps one shared None masker.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet

class DimensionCollection(elements: Array<Dimension>, private val parentName: String) :
    ArrayMetadataCollection<Dimension>(elements) {
    override fun getParentName(): String {
        return "Cube[${this.parentName}]"
    }

    /**
     * Built once, sized by the dimension count.
     */
    internal val noneAggShieldRuleMasker: IAggShieldRuleMasker = CachedAggShieldRuleMasker(
        AggShieldRule.None,
        ImmutableBitSet.createWithTrue(this.count)
    )
}

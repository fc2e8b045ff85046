/*
 * Builds one bit set when it is created and returns it for every key, for both stored and
 * aggregate lookups. The bit set is sized to the cube's dimension count.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class BlackListAggShieldRuleMasker(override val source: BlackList, dimensions: DimensionCollection ) : IAggShieldRuleMasker {
    private val _mask:ImmutableBitSet

    init {
        val currentRule = source;
        // With 5 dimensions and shielded dimensions at positions 1 and 3, this calls
        // createWithFalse(5, 1, 3).
        _mask = ImmutableBitSet.createWithFalse(dimensions.count, *IntArray(currentRule.shieldDimensions.count) { currentRule.shieldDimensions[it].position });
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return _mask
    }

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return _mask
    }

}

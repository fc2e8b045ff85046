/*
 * Lookups for GroupAndMultiRule. Each call reads the key's member position at the group-by
 * dimension and returns a bit set that was computed in advance, so no bit set is built per call.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal class GroupAndMultiRuleAggShieldRuleMasker(override val source: AggShieldRule, private val groupByDimensionPosition: Int, private val aggShieldRuleBitSets: Array<ImmutableBitSet>, private val storedShieldRuleBitSets: Array<ImmutableBitSet>) : IAggShieldRuleMasker {
    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return storedShieldRuleBitSets[key[groupByDimensionPosition]]
    }

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return aggShieldRuleBitSets[key[groupByDimensionPosition]]
    }
}

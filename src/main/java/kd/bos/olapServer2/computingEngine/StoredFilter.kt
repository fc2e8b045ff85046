/*
 * Filters dimension keys at the finest stored granularity using a bitset over dimension positions.
 * match starts from a copy of init and sets the bit of each dimension whose key member is an
 * aggregate member. If no bit is set, the key passes. Otherwise match ANDs in the shield-rule
 * masks of members that have defined rules, and the key passes only if every bit ends up cleared.
 * clone reduces to a constant filter whenever the result cannot depend on the key.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DimensionCollection

/**
 * 最细机器粒度过滤器（维度之间为可加关系）
 */
internal class StoredFilter(private val dims: DimensionCollection,
                                       private val init: MutableBitSet,
                                       private val isAggMemberFilters: Array<IsAggMemberFilterPair>,
                                       private val hasSomeAggShieldRuleDimensions: IntArray) : IDimensionKeysFilter {

    data class IsAggMemberFilterPair(val dimensionPosition: Int, val isAggMemberFilter: INumberSetFilter)

    fun clone(): IDimensionKeysFilter {
        /**
         * With no aggregate filters and an empty init, match always returns true at its first
         * isEmpty check.
         */
        if (isAggMemberFilters.isEmpty() && init.isEmpty()) {
            return AlwaysTrueDimensionKeysFilter
        } else if (isAggMemberFilters.isEmpty() && hasSomeAggShieldRuleDimensions.isEmpty()) {
            return AlwaysFalseDimensionKeysFilter
        } else {
            return StoredFilter(dims, init, isAggMemberFilters, hasSomeAggShieldRuleDimensions)
        }
    }

    /**
     * Scratch bitset that is overwritten on every match call; clone gives each new instance its
     * own.
     */
    private val resultCache: MutableBitSet = MutableBitSet.create(init.size)

    override fun match(key: IDimensionKeys): Boolean {
        resultCache.copyFrom(init)
        isAggMemberFilters.forEach {
            val dimPosition = it.dimensionPosition
            val isAggNodeFilter: INumberSetFilter = it.isAggMemberFilter
            if (isAggNodeFilter.match(key[dimPosition])) {
                resultCache.setTrue(dimPosition)
            }
        }
        if (resultCache.isEmpty()) {
            return true
        }
        hasSomeAggShieldRuleDimensions.forEach { dimPosition ->
            val dimension = dims[dimPosition]
            val memberPosition = key[dimPosition]
            if (dimension.isDefinedRule(memberPosition)) {
                dimension.members[memberPosition].aggShieldRuleMasker?.let { keysMask ->
                    resultCache.and(keysMask.getStoredShieldRuleMask(key))
                }
            }
        }
        return resultCache.isEmpty()
    }

    /**
     * Wraps this filter in NotStoredFilter.
     */
    fun reverse(): NotStoredFilter = NotStoredFilter(this)
}

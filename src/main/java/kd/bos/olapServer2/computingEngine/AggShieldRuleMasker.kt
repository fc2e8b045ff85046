/*
 * Builds a per-dimension bit set for one dimension key by ANDing together the masks supplied by
 * members that carry an aggShieldRuleMasker. Only the dimension positions listed in ruleScanner
 * are visited. An empty scanner short-circuits to a fixed shared result. The mutable result buffer
 * is reused, so each getAggMask call overwrites the set returned by the previous call, and clone
 * gives a new instance with its own buffers.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IImmutableBitSet
import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DimensionCollection

internal class AggShieldRuleMasker(private val dims: DimensionCollection, private val ruleScanner: IntArray) {
    private val initCache: MutableBitSet = MutableBitSet.create(dims.count, true)
    private val resultCache: MutableBitSet = MutableBitSet.create(dims.count, true)
    private val alwaysTrueResult: IImmutableBitSet?

    val isRuleScannerEmpty: Boolean
        get() = alwaysTrueResult != null

    init {
        this.alwaysTrueResult = if (ruleScanner.isEmpty()) ImmutableBitSet.createAlwaysTrue(dims.count) else null
    }

    fun clone(): AggShieldRuleMasker {
        return AggShieldRuleMasker(dims, ruleScanner)
    }

    fun getAggMask(key: IDimensionKeys): IImmutableBitSet {
        if (alwaysTrueResult != null) return alwaysTrueResult
        val result = resultCache
        // Resetting from initCache, which is never written after construction, drops any bits
        // cleared by the previous call before the new ANDs are applied.
        result.copyFrom(initCache)
        for (dimPosition in ruleScanner) {
            val dimension = dims.get(dimPosition)
            val memberPosition = key.get(dimPosition)
            if (dimension.isDefinedRule(memberPosition)) {
                val masker = dimension.members.get(memberPosition).aggShieldRuleMasker
                if (masker != null) result.and(masker.getAggShieldRuleMask(key))
            }
        }
        return result
    }
}

/*
 * Aggregation shield rule whose masks depend on the member of a group-by dimension.
 * createAggShieldMemberRule builds two lookup tables, one from aggShieldRules and one from
 * storedShieldRules. Each table is indexed by member position in the group-by dimension, and each
 * entry is a bit set over all dimension positions. The returned masker reads a key at the group-by
 * position and picks the matching entry.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet

internal class GroupAndMultiRule(xId: Int, name: String,
                                 val pastPeriods: Array<String>,
                                 private val groupByDimension: Dimension,
                                 private val storedShieldRules: Array<kotlin.Pair<AggShieldRule, Array<Member>>>,
                                 private val aggShieldRules: Array<kotlin.Pair<AggShieldRule, Array<Member>>>) : AggShieldRule(xId, name) {
    private val groupByDimensionPosition = groupByDimension.position
    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        // All-false set; it is shared by members that no rule lists and by All rules.
        val notMatchBitSet = ImmutableBitSet.createWithFalse(dimensions.count)

        // One bit set per member position of the group-by dimension; members without a rule keep the not-match set.
        fun initBitSets(rules: Array<kotlin.Pair<AggShieldRule, Array<Member>>>): Array<ImmutableBitSet> {
            // The table is sized by nextUnusedPosition, so every member position below it has an
            // entry.
            val bitSets = Array<ImmutableBitSet>(groupByDimension.members.nextUnusedPosition) { notMatchBitSet }

            fun createAggShieldRuleBitSet(rule: AggShieldRule): ImmutableBitSet {
                return when (rule) {
                    is None -> {
                        // None sets every dimension bit. BlackList sets only the bits of its
                        // shieldDimensions: shielding positions 1 and 3 out of 5 dimensions gives
                        // 01010.
                        ImmutableBitSet.createWithTrue(dimensions.count)
                    }
                    is All -> {
                        notMatchBitSet
                    }
                    is BlackList -> {
                        ImmutableBitSet.createWithFalse(dimensions.count, *rule.shieldDimensions.map { it.position }.toIntArray())
                    }
                    else -> {
                        throw RuntimeException()
                    }
                }
            }

            // If a member is listed under several rules, it keeps the set of the last one.
            for ((rule, members) in rules) {
                val set = createAggShieldRuleBitSet(rule)
                for (mem in members) {
                    bitSets[mem.position] = set
                }
            }
            return bitSets
        }

        val aggBitSets = initBitSets(aggShieldRules)
        val storedBitSets = initBitSets(storedShieldRules)
        return GroupAndMultiRuleAggShieldRuleMasker(this, groupByDimensionPosition, aggBitSets, storedBitSets)
    }
}

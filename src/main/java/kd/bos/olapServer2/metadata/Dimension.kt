/*
 * Describes a dimension's metadata and lazily derives per-position filters from its members: which
 * positions hold calculated members, meaning any storage type other than Stored, and which carry
 * an aggregation shield rule masker. Each filter is built once on first use by an init method that
 * also records whether any such member exists, so the has-getters trigger the build before they
 * read that flag. Results are cached and never invalidated, so member changes after first use are
 * not seen. The init block rejects an invalid name, empty formats and the null global ID.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.tools.StringValidator

/**
 * 维度
 */
abstract class Dimension(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    position: Int,
    globalID: UUID,
    val allowNull: Boolean,
    val continuousData: Boolean,
    val dataFormat: String,
    val indexFormat: String
) :
    ComponentMetadata(xId, name, aliases, position, globalID) {
    abstract val members: MemberCollection
    abstract val memberCount: Int

    init {
        StringValidator.validate(this.name)
        require(dataFormat.isNotEmpty())
        require(indexFormat.isNotEmpty())
        require(globalID != ComponentMetadata.null_ID)
    }

    abstract val defaultMember: Member?

    val caption: String
        get() = throw RuntimeException()

    val description: String
        get() = throw RuntimeException()

    fun isCalculated(memberPosition: Int): Boolean {
        // True when the member at this position is calculated; the filter is built on the first
        // call.
        return initIsDynamicCalcList().match(memberPosition)
    }

    private var _isDynamicCalcList: INumberSetFilter? = null

    /**
     * 判断有没有动态计算成员
     */
    private var _hasSomeCalculatedMember: Boolean? = null
    val hasSomeCalculatedMember: Boolean
        get() {
            // The flag is only set during the build and stays null when no member is calculated,
            // which the == true check reads as false.
            if (_isDynamicCalcList == null) {
                initIsDynamicCalcList()
            }
            return _hasSomeCalculatedMember == true
        }

    fun isCalculatedMemberFilter(): INumberSetFilter {
        return initIsDynamicCalcList()
    }

    private fun initIsDynamicCalcList(): INumberSetFilter {
        return _isDynamicCalcList
            ?: let {
                val max = members.nextUnusedPosition
                // The size hint is capped: for example, nextUnusedPosition 5000 gives 2048, while
                // 300 gives 300.
                val filter = NumberSetFilter(minOf(max, 2048))
                for (m in members) {
                    if (m.storageType != MemberStorageTypes.Stored) {
                        filter.add(m.position)
                        _hasSomeCalculatedMember = true
                    }
                }
                filter.getWhiteListFilter()
            }.also {
                _isDynamicCalcList = it
            }
    }

    private var _isDefinedRuleList: INumberSetFilter? = null
    fun isDefinedRule(memberPosition: Int): Boolean {
        return (_isDefinedRuleList ?: initAggRuleList()).match(memberPosition)
    }

    private var _hasAnyAggShieldRule: Boolean? = null
    private fun initAggRuleList(): INumberSetFilter {
        return _isDefinedRuleList ?: let {
            val max = members.nextUnusedPosition
            val filter = NumberSetFilter(minOf(max, 2048))
            var hasAnyRule = false
            for (m in members) {
                val s = m.aggShieldRuleMasker
                if (s != null) {
                    filter.add(m.position)
                    hasAnyRule = true
                }
            }
            // Both caches are set together, so hasAnyAggShieldRule can test the list cache alone.
            filter.getWhiteListFilter().also {
                _isDefinedRuleList = it
                _hasAnyAggShieldRule = hasAnyRule
            }
        }
    }

    val hasAnyAggShieldRule: Boolean
        get() {
            if (_isDefinedRuleList == null) {
                initAggRuleList()
            }
            return _hasAnyAggShieldRule == true
        }

    private var _otherAggShieldRuleMasker: IAggShieldRuleMasker? = null
    fun getOtherAggShieldRuleMasker(dimensionCount: Int): IAggShieldRuleMasker {
        // The masker is cached on the first call, so a dimensionCount passed in later calls is
        // ignored.
        return _otherAggShieldRuleMasker
            ?: let {
                val s = CachedAggShieldRuleMasker(
                    AggShieldRule.Other,
                    ImmutableBitSet.createWithTrue(dimensionCount, position)
                )
                _otherAggShieldRuleMasker = s
                s
            }
    }

    override fun toString(): String {
        return "Dimension[$position]:$name (RealCount=${members.realCount},AllowNull=$allowNull)"
    }
}

/*
 * Holds a cube's data-validity rules and turns them into a single frozen key filter, built lazily
 * on first access.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.OrFilter

class ValidDataRuleCollection : ArrayMetadataCollection<ValidDataRule> {
    private val parentName: String
    /**
     * With no rules the filter is AlwaysTrueDimensionKeysFilter, so every key passes.
     */
    val validFilter: IDimensionKeysFilter by lazy {
        buildValidFilter()?.apply {
            freeze()
        } ?: AlwaysTrueDimensionKeysFilter
    }

    constructor(elements: Array<ValidDataRule>, parentName: String) : super(elements) {
        this.parentName = parentName
    }

    override fun getParentName() = "Cube[$parentName]"

    /**
     * The result ANDs the rules together, each rule ORs its valid sets, and each set ANDs its
     * filter items. For example, rule one with sets [a1,a2] and [b1] plus rule two with set [c1]
     * gives ((a1 and a2) or b1) and (c1).
     */
    private fun buildValidFilter(): AndFilter? {
        val result = AndFilter()
        forEach {
            val orFilter = OrFilter()
            // Any rule that is not a DefaultValidDataRule throws NotSupportedException and aborts
            // the lazy build.
            if (it !is DefaultValidDataRule) {
                throw NotSupportedException()
            }

            it.validSets.forEach {
                val andFilter = AndFilter()
                it.filterItems.forEach {
                    andFilter.add(it.toDimensionFilter())
                }
                orFilter.add(andFilter)
            }

            result.add(orFilter)
        }

        // Returning null lets validFilter fall back to the always-true filter.
        return if (result.size > 0) result else null
    }
}

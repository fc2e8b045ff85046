/*
 * Base for aggregation shield rules, each turning a dimension collection and a member into a
 * masker. All, None and Other are fixed singletons that share xId -1. All throws
 * NotSupportedException, None returns the collection's shared masker, and Other asks the member's
 * dimension for a masker using the dimension count.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException

abstract class AggShieldRule(xId: Int, name: String) : NamedMetadata(xId, name) {

    object All : AggShieldRule(-1, "all") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            throw NotSupportedException()
        }
    }

    object None : AggShieldRule(-1, "none") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            return dimensions.noneAggShieldRuleMasker
        }
    }

    object Other : AggShieldRule(-1, "other") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            return member.dimension.getOtherAggShieldRuleMasker(dimensions.count)
        }
    }

    abstract fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker
}

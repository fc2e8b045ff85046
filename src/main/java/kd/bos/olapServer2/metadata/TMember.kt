/*
 * A member type that carries an optional aggregation shield masker and has no aggregation
 * expansion.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

class TMember(xId: Int,
              name: String,
              aliases: Collection<String>,
              fixedNumber: Int,
              id: UUID,
              dimension: Dimension,
              storageType: MemberStorageTypes,
              override val aggShieldRuleMasker: IAggShieldRuleMasker?
) : Member(xId, name, aliases, fixedNumber, id, dimension, storageType) {
    /**
     * Both aggregation lookups throw NotSupportedException instead of returning null, so callers
     * must not query them on this type.
     */
    override fun tryGetOriginal(): MultiDimensionAggUnit? {
        throw NotSupportedException()
    }

    override fun tryGetExpandedExpression(): MultiDimensionAggUnit? {
        throw NotSupportedException()
    }
}

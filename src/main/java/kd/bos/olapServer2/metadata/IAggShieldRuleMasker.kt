/*
 * Gives, for each dimension key, the stored and the aggregation shield masks that come from the
 * source rule.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IAggShieldRuleMasker {
    val source: AggShieldRule
    fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet
    fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet
}

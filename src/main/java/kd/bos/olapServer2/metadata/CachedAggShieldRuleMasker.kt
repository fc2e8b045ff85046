/*
 * Masker that holds a bit set computed elsewhere and returns that same object for every key, from
 * both its aggregate and stored mask methods.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class CachedAggShieldRuleMasker(override val source: AggShieldRule, private val mark: ImmutableBitSet) : IAggShieldRuleMasker {
    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return mark
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return mark
    }
}

/*
 * Negates a wrapped filter and can copy itself: clone swaps the two constant filters for each
 * other, wraps a clone of a StoredFilter, and throws NotSupportedException for any other filter
 * type.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class NotStoredFilter(private val filter: IDimensionKeysFilter) : IDimensionKeysFilter {

    override fun match(key: IDimensionKeys): Boolean {
        return !filter.match(key)
    }

    fun clone(): IDimensionKeysFilter {
        return when (filter) {
            is AlwaysTrueDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
            is AlwaysFalseDimensionKeysFilter -> AlwaysTrueDimensionKeysFilter
            is StoredFilter -> NotStoredFilter(filter.clone())
            else -> throw NotSupportedException("notStoredFilter clone error")
        }
    }
}

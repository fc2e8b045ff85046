/*
 * Pool entry pairing a Measure with an immutable list of any element type.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.metadata.Measure

class MeasureEntry(measure: Measure, list: IImmutableList<*>, transactionVersion: Long)
    : PoolEntry<Measure, IImmutableList<*>>(measure, list, transactionVersion)
{
    val measure: Measure get() = key

    /**
     * The unchecked cast runs once at construction, so callers see elements as Any.
     */
    @Suppress("UNCHECKED_CAST")
    val list: IImmutableList<Any> = value as IImmutableList<Any>
}

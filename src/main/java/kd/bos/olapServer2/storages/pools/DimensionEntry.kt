/*
 * Pool entry pairing a Dimension key with an immutable int list and the version passed as
 * changeVersion.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.metadata.Dimension

class DimensionEntry(dimension: Dimension, list: IImmutableListInt, transactionVersion: Long)
    : PoolEntry<Dimension, IImmutableListInt>(dimension, list, transactionVersion)
{
    val list: IImmutableListInt get() = value

    val dimension: Dimension get() = key
}

/*
 * Pool entry pairing a Dimension key with an immutable fixed-number map; both accessors read
 * through the inherited key and value.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.IImmutableFixedNumberMap

class FixedNumberEntry(dimension: Dimension, map: IImmutableFixedNumberMap, transactionVersion: Long)
    : PoolEntry<Dimension, IImmutableFixedNumberMap>(dimension, map, transactionVersion)
{
    val map: IImmutableFixedNumberMap get() = value

    val dimension: Dimension get() = key
}

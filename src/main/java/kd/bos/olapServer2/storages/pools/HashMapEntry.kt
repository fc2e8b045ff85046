/*
 * Pool entry pairing a Cube key with an immutable list of hash-map entries and its version stamp.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IImmutableListHashMapEntry
import kd.bos.olapServer2.metadata.Cube

class HashMapEntry(cube: Cube, list: IImmutableListHashMapEntry, transactionVersion: Long) : PoolEntry<Cube, IImmutableListHashMapEntry>(cube, list, transactionVersion)
{
    val cube: Cube get() = key

    val list: IImmutableListHashMapEntry = value
}

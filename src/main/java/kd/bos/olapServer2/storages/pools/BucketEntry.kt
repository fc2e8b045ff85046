/*
 * Pool entry pairing a Cube key with an immutable int array and the version it was built under.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IImmutableArrayInt
import kd.bos.olapServer2.metadata.Cube

class BucketEntry(cube: Cube, list: IImmutableArrayInt, transactionVersion: Long) : PoolEntry<Cube, IImmutableArrayInt>(cube, list, transactionVersion)
{
    val cube: Cube get() = key

    /**
     * Copied once from value at construction, while cube reads key on each access.
     */
    val list: IImmutableArrayInt = value
}

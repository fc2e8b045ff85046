/*
 * Singleton IDimensionKeys placeholder whose count, get and array all throw NotSupportedException,
 * so any read of its contents fails.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal object EmptyDimensionKeys : IDimensionKeys {
    override val count: Int
        get() =
            throw NotSupportedException()

    override fun get(dimensionIndex: Int): Int =
            throw NotSupportedException()

    override val array: IntArray
        get() =
            throw NotSupportedException()
}

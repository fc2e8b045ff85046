/*
 * The Long-valued counterpart of the BigInteger adapter. Keys are unwrapped from SimpleRowKey to
 * their int array for encoding, and decoded arrays are rewrapped as SimpleRowKey with the cube
 * given at construction.
 */
package kd.bos.olapServer2.storages.converters

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 将<see cref="IDimensionKeys"/>转成int64。
 */
class DimensionKeysLongConverter(cube: Cube, realConverter: ILongConverter<IntArray>) : ILongConverter<IDimensionKeys> {

    private val realConverter: ILongConverter<IntArray> = realConverter
    val cube: Cube = cube

    /**
     * Delegates the upper bound straight to the wrapped converter, so the range of codes is
     * whatever the array encoding allows.
     */
    override val max: Long
        get() = realConverter.max

    override fun toX(y: IDimensionKeys): Long = realConverter.toX((y as SimpleRowKey).array)


    override fun toY(x: Long): IDimensionKeys =
            SimpleRowKey(cube, realConverter.toY(x))
}

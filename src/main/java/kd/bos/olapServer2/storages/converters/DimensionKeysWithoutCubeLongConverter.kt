/*
 * The Long-valued variant of the cube-free adapter: arrays taken from IntArrayDimensionKeys go to
 * the wrapped converter, decoded arrays are rewrapped, and max comes from the wrapped converter.
 */
package kd.bos.olapServer2.storages.converters

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 将<see cref="IDimensionKeys"/>转成int64。
 */
class DimensionKeysWithoutCubeLongConverter(private val realConverter: ILongConverter<IntArray>) : ILongConverter<IDimensionKeys> {

    override val max: Long
        get() = realConverter.max

    /**
     * As in the BigInteger variant, any key type other than IntArrayDimensionKeys fails the cast.
     */
    override fun toX(y: IDimensionKeys): Long {
        return realConverter.toX((y as IntArrayDimensionKeys).array)
    }

    override fun toY(x: Long): IDimensionKeys =
            IntArrayDimensionKeys(realConverter.toY(x))
}

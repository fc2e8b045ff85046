/*
 * Adapts an IConverter between BigInteger and IntArray so it works on IDimensionKeys. toX unwraps
 * the key's array and encodes it, while toY decodes the number and wraps the resulting array in a
 * SimpleRowKey bound to the stored cube.
 */
package kd.bos.olapServer2.storages.converters

import java.math.BigInteger

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 将<see cref="IDimensionKeys"/>转成<see cref="T:System.Numerics.BigInteger"/>。
 */
class DimensionKeysBigIntConverter : IConverter<BigInteger, IDimensionKeys> {
    private val realConverter: IConverter<BigInteger, IntArray>

    val cube: Cube

    /**
     * Only SimpleRowKey inputs are accepted; any other IDimensionKeys fails the cast with
     * ClassCastException.
     */
    override fun toX(y: IDimensionKeys): BigInteger = realConverter.toX((y as SimpleRowKey).array)

    override fun toY(x: BigInteger): IDimensionKeys = SimpleRowKey(cube, realConverter.toY(x))

    constructor(cube: Cube, realConverter: IConverter<BigInteger, IntArray>) {
        this.realConverter = realConverter
        this.cube = cube
    }
}

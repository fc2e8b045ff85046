/*
 * Converts dimension keys to and from BigInteger without any cube. The array inside an
 * IntArrayDimensionKeys is handed to the wrapped converter, and decoded arrays come back as new
 * IntArrayDimensionKeys.
 */
package kd.bos.olapServer2.storages.converters

import java.math.BigInteger

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 将<see cref="IDimensionKeys"/>转成<see cref="T:System.Numerics.BigInteger"/>。
 */
class DimensionKeysWithoutCubeBigIntConverter : IConverter<BigInteger, IDimensionKeys> {

    private val realConverter: IConverter<BigInteger, IntArray>

    /**
     * Because of the cast, only IntArrayDimensionKeys can be encoded here; a SimpleRowKey passed
     * in throws ClassCastException.
     */
    override fun toX(y: IDimensionKeys): BigInteger = realConverter.toX((y as IntArrayDimensionKeys).array)

    override fun toY(x: BigInteger): IDimensionKeys = IntArrayDimensionKeys(realConverter.toY(x))

    constructor(realConverter: IConverter<BigInteger, IntArray>) {
        this.realConverter = realConverter
    }
}

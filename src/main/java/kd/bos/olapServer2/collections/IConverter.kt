package kd.bos.olapServer2.collections

/**
 * X 与 Y 之间的双向转换
 */
interface IConverter<X, Y> {
    fun toY(x: X): Y
    fun toX(y: Y): X
}

/*
 * Two-way conversion between Long values and type Y, with a Long max bound.
 */
package kd.bos.olapServer2.collections

interface ILongConverter<Y>
{
    val max: Long
    fun toY(x: Long): Y
    fun toX(y: Y): Long
}

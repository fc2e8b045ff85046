/*
 * Two-way lookup between fixed numbers and positions, in which the position-to-number direction is
 * a try lookup.
 */
package kd.bos.olapServer2.storages

interface IImmutableFixedNumberMap {
    fun getPositionByFixedNumber(fixedNumber: Int): Int
    fun tryGetFixedNumberByPosition(position: Int): Int
}

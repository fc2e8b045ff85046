/*
 * Appendable Int list that also allows overwriting the value at a Long index.
 */
package kd.bos.olapServer2.collections

interface IMutableCanSetListInt : IMutableListInt {
    operator fun set(index : Long, value : Int);
}

/*
 * Appendable Long list that also allows overwriting the value at a Long index.
 */
package kd.bos.olapServer2.collections

interface IMutableCanSetListLong : IMutableListLong {
    operator fun set(index : Long, value : Long);
}

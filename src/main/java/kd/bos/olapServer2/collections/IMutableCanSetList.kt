/*
 * Appendable list that also allows overwriting the element at a Long index.
 */
package kd.bos.olapServer2.collections

interface IMutableCanSetList<E> : IMutableList<E> {
    operator fun set(index : Long, value : E);
}

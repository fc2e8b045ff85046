package kd.bos.olapServer2.collections

interface IImmutableList<E> {
    val count : Long
    fun get( index : Long) : E
}

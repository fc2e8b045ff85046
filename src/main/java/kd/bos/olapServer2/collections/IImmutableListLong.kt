package kd.bos.olapServer2.collections

interface IImmutableListLong {
    val count : Long
    fun get( index : Long) : Long
}

package kd.bos.olapServer2.collections

interface IImmutableListBoolean {
    val count : Long
    fun get( index : Long) : Boolean
}

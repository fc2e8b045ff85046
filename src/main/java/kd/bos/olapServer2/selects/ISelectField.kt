package kd.bos.olapServer2.selects

interface ISelectField {
    fun getName(): String

    fun getCurrentValue(): Any?
}

package kd.bos.olapServer2.selects

interface IRowIndexSelectField : ISelectField {
    fun getCurrent(): Long

    override fun getCurrentValue(): Any? {
        return getCurrent()
    }
}

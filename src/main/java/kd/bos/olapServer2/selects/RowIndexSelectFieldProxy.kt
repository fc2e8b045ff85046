package kd.bos.olapServer2.selects

/**
 * 创建 RowIndex 代理字段
 * @param realField 被代理的字段
 */
class RowIndexSelectFieldProxy(realField: IRowIndexSelectField) : SelectFieldProxy<IRowIndexSelectField>(realField), IRowIndexSelectField {


    /**
     * Passes the row index through unchanged, without a partition position.
     */
    override val current: Long
        get() = realField.current
}

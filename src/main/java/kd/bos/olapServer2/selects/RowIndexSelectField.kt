/*
 * Exposes the current position of an IRowIndexIterator as a select field named fieldName, reading
 * it live on each access. emptyRowIndexSelectField wraps IRowIndexIterator.Empty and fills proxy
 * slots until updateProxyField binds a real iterator.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.IRowIndexIterator

/**
 * <summary>
 * 虚拟字段 - 行号
</summary> *
 */
class RowIndexSelectField
/**
 * 创建行号查询选择字段
 */
constructor(
        /**
         * 行号迭代器
         */
        private val rowIndexIterator: IRowIndexIterator) : IRowIndexSelectField {
    // 名称
    override val name: String
        get() = fieldName

    /**
     * 当前元素的索引
     */
    override val current: Long
        get() = rowIndexIterator.current

    // Returns current boxed as a Long.
    override fun getCurrentValue(): Any
        = current

    companion object {
        const val fieldName = "__rowIndex__"

        /**
         * 空行号查询选择字段
         */
        val emptyRowIndexSelectField = RowIndexSelectField(IRowIndexIterator.Empty)
    }
}

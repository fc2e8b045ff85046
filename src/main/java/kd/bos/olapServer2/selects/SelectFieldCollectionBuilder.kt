/*
 * Builds concrete select fields for one partition, taking bitmaps and dimension or measure lists
 * from a TaskResourceContainer. Every field it builds reads positions from the same rowIndexItr.
 * The kind of dimension field depends on how many members the query session's filter leaves for
 * that dimension. Measure and row-index fields are built directly on the shared iterator.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableListBoolean
import kd.bos.olapServer2.collections.ImmutableListBooleanByBitmap
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

/**
 * 查询选择字段集合创建器
 */
class SelectFieldCollectionBuilder
/**
 * 查询选择创建器
 * @param resourceContainer 资源容器
 * @param rowCount 行数
 * @param rowIndexItr 行号迭代器
 */(private val resourceContainer: TaskResourceContainer, private val rowCount: Long, private val rowIndexItr: IRowIndexIterator) {

    /**
     * 创建Select字段
     * @param selectDim 维度
     * @param querySession 查询会话
     * @return IDimensionSelectField
     */
    fun buildSelectField(selectDim: Dimension, querySession: QuerySession): IDimensionSelectField {
        // The member collection may be null, and the private overload handles that case by looking
        // at the dimension's own member count.
        val members = querySession.getDimensionFilterMembers(selectDim)
        return buildSelectField(selectDim, members)
    }

    /**
     * 创建Select字段
     * @param selectDim 维度
     * @param members 维度对应的成员集合
     */
    private fun buildSelectField(selectDim: Dimension, members: Collection<Member>?): IDimensionSelectField {
        val selectField: IDimensionSelectField
        if (members != null) {
            // 0 members gives an empty field and 1 gives a single-member field. With 2 to 5
            // members, each gets a bitmap read over rowCount rows, so 3 members build 3 bitmaps.
            // With 6 or more members the full dimension list is used instead.
            when (members.size) {
                0 -> selectField = EmptyDimensionSelectField(selectDim)
                1 -> selectField = DimensionSelectFieldOne(selectDim, members.iterator().next())
                2, 3, 4, 5 -> {
                    val memberArray = members.toTypedArray()
                    // Bitmap i belongs to memberArray[i], so both arrays are passed together in
                    // the same order.
                    val iilbs = Array<IImmutableListBoolean>(members.size) { i ->
                        ImmutableListBooleanByBitmap(
                            resourceContainer.getImmutableBitmap(selectDim, memberArray[i]),
                            rowCount
                        )
                    }
                    selectField = DimensionSelectFieldMore(selectDim, iilbs, memberArray, rowIndexItr)
                }
                else -> selectField = createSelectDimension(selectDim)
            }
        } else {
            // With no member collection, a dimension whose realCount is 1 uses the first member
            // its iterator yields; otherwise the full dimension list is read.
            if (selectDim.members.realCount == 1) {
                selectField = DimensionSelectFieldOne(selectDim, selectDim.members.iterator().next())
            } else {
                selectField = createSelectDimension(selectDim)
            }
        }
        return selectField
    }

    /**
     * 创建维度选择字段
     */
    private fun createSelectDimension(selectDim: Dimension): IDimensionSelectField {
        val selectDimList = resourceContainer.getDimensionList(selectDim)
        return DimensionSelectField(selectDim.name, selectDim, selectDimList, rowIndexItr)
    }

    /**
     * 创建度量选择字段
     * @param selectMeasure 度量
     */
    fun buildSelectField(selectMeasure: Measure): IMeasureSelectField {
        val measureField = resourceContainer.getMeasureList(selectMeasure)
        return MeasureSelectField(selectMeasure.name, measureField, rowIndexItr)
    }

    /**
     * 创建行号字段
     */
    fun buildRowIndexSelectField(): IRowIndexSelectField {
        // Each call creates a new field that reads the shared iterator, so its current follows the
        // same rows as the dimension and measure fields.
        return RowIndexSelectField(rowIndexItr)
    }

}

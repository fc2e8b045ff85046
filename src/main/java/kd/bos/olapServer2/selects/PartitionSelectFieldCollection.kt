/*
 * Rebinds a collection of proxy select fields to one partition workspace. Each proxy keeps its
 * slot while updateProxyField replaces its realField with a field built for that partition.
 * Dimension proxies get a fixed-member field or a builder field, measure proxies get the partition
 * cube's measure, and row-index proxies also take the partition's position. Any other field type
 * throws NotSupportedException, so the collection may hold only these three proxy kinds, as
 * createPartitionProxySelectFields produces.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 * 分区查询字段集合
 */
object PartitionSelectFieldCollection {
    /**
     * 更新代理字段
     */
    fun ISelectFieldCollection.updateProxyField(subWorkspace: PartitionCubeWorkspace, fieldBuilder: SelectFieldCollectionBuilder, querySession: QuerySession) {
        val cube = subWorkspace.metadata
        val subDimensionCount = cube.dimensions.count
        for (proxyField in this) {
            if (proxyField is DimensionSelectFieldProxy) {
                val dim = proxyField.dimension
                // A dimension at or beyond the partition cube's dimension count is not stored in
                // the partition, so its value comes from the partition item's fixed member. With 3
                // sub-dimensions, a dimension at position 3 is fixed and one at position 2 is
                // built from the query session.
                proxyField.realField = if (isFixedMember(dim, subDimensionCount))
                // 按固定模式
                    FixedDimensionSelectField(dim, subWorkspace.partitionItem.getFixedMember(dim).position)
                else fieldBuilder.buildSelectField(dim, querySession)
                continue
            }
            if (proxyField is MeasureSelectFieldProxy) {
                // The measure is looked up by name in the partition's own metadata, not in the
                // proxy's original measure object.
                proxyField.realField = fieldBuilder.buildSelectField(cube.measures[proxyField.name])
                continue
            }
            if (proxyField is PartitionRowIndexSelectFieldProxy) {
                // The partition position is combined with the local row index by
                // RowIndexUtil.getRowIndex each time the proxy's current is read.
                proxyField.partitionPosition = subWorkspace.partitionItem.position
                proxyField.realField = fieldBuilder.buildRowIndexSelectField()
                continue
            }
            throw NotSupportedException()
        }
    }

    /**
     * 确定维度是否固定值模式
     * @param dim 维度
     * @param subDimensionCount 子立方体工作空间的维度数
     * @return 是否固定模式
     */
    private fun isFixedMember(dim: Dimension, subDimensionCount: Int): Boolean {
        return dim.position >= subDimensionCount
    }
}

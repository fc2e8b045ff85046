/*
 * Select fields kept in a collection keyed by field name. The companion builds proxy collections
 * for a query: one DimensionSelectFieldProxy per dimension and one MeasureSelectFieldProxy per
 * measure, each wrapping an empty field, in that order. A row-index proxy is added last when the
 * query asks for one. Partition collections use PartitionRowIndexSelectFieldProxy and sandbox
 * collections use RowIndexSelectFieldProxy; the empty fields are later replaced through realField.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.KeyedCollection

// 查询选择字段集合
/**
 * 查询选择字段集合
 */
class SelectFieldCollection
/**
 * 查询选择字段集合
 */
(initialCapacity: Int = 0) : KeyedCollection<String, ISelectField>(initialCapacity), ISelectFieldCollection {
    // 得到查询选择字段集合的键(字段名称)
    protected override fun getKey(value: ISelectField): String {
        // A proxy's name comes from its realField, so the row-index proxy is keyed by
        // RowIndexSelectField.fieldName.
        return value.name
    }

    companion object {
        /**
         * 创建分区代理查询选择字段集合
         * @param query 查询
         */
        fun createPartitionProxySelectFields(query: Query): ISelectFieldCollection {
            val fields = createProxySelectFieldsCore(query)
            if (query.includeRowIndexField) {
                // Position -1 stays in place until updateProxyField assigns the partition's real
                // position.
                fields.add(PartitionRowIndexSelectFieldProxy(-1, RowIndexSelectField.emptyRowIndexSelectField))
            }
            return fields
        }

        /**
         * 创建沙箱代理查询选择字段集合
         * @param query 查询
         */
        fun createSandboxProxySelectFields(query: Query): ISelectFieldCollection {
            val fields = createProxySelectFieldsCore(query)
            if (query.includeRowIndexField) {
                fields.add(RowIndexSelectFieldProxy(RowIndexSelectField.emptyRowIndexSelectField))
            }
            return fields
        }

        /**
         * 创建代理查询选择字段集合
         * @param query 查询
         */
        private fun createProxySelectFieldsCore(query: Query): SelectFieldCollection {
            // Capacity counts every field the caller may add, including the row-index field that
            // the public methods append later. For example, 3 dimensions, 2 measures and a row
            // index give 6.
            val totalFieldCount = query.dimensions.count + query.measures.count + if (query.includeRowIndexField) 1 else 0
            val fields = SelectFieldCollection(totalFieldCount)
            for (dim in query.dimensions) {
                fields.add(DimensionSelectFieldProxy(EmptyDimensionSelectField(dim)))
            }
            for (measure in query.measures) {
                fields.add(MeasureSelectFieldProxy(measure, EmptyMeasureSelectField(measure.name)))
            }
            return fields
        }
    }
}

/*
 * Holds the parameters of one select: the dimensions and measures to return, each kept in a
 * collection keyed by name, plus an optional filter and flags. PartitionQuerySession replaces
 * filter with its optimized form. includeRowIndexField decides whether the proxy field collections
 * in SelectFieldCollection gain a row-index field.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.KeyedCollection
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.Filter

/**
 * 查询
 */
class Query {
    /**

     * 选择维度集合(立方体全部维度)
     */
    val dimensions: KeyedCollection<String, Dimension> = object : KeyedCollection<String, Dimension>() {
        override fun getKey(value: Dimension): String {
            return value.name
        }
    }

    /**
     * 选择度量集合
     */
    val measures: KeyedCollection<String, Measure> = object : KeyedCollection<String, Measure>() {
        override fun getKey(value: Measure): String {
            return value.name
        }
    }

    /**
     * 过滤器
     */
    var filter: Filter? = null

    /**
     * 是否包含行号字段
     */
    var includeRowIndexField = false

    /**
     * 返回的最大个数
     */
    var top : Long= 0

    /**
     * 排除动态分组结果,如动态成员
     */
    var excludeDynamicCalcResult = false

    /**
     * 如果为null过滤器，是否包含动态成员
     */
    var includeDynamicMemberWhenNullFilter = false
}

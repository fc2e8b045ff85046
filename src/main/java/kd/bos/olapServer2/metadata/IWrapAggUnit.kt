/*
 * Holds an aggregation unit, an optional expanded form of it, and a mutable expanding flag.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

interface IWrapAggUnit {
    val original: MultiDimensionAggUnit

    var expandedExpression: MultiDimensionAggUnit?

    var expanding: Boolean
}

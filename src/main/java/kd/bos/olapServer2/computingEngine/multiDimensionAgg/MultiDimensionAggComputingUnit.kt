/*
 * Builds and holds the computing unit for one multi-dimension aggregation expression. The unit is
 * a list of axes, each on a different dimension, plus optional extra dimension filters. The
 * companion factory takes each expression axis and resolves its main dimension. It fills an Axis
 * with aggregation units and fixed members. It then either registers the axis or, if the axis has
 * only fixed members, turns those members into a DimensionFilter. factors and targets walk the
 * registered axes in insertion order. They pair each dimension with its factor members or its
 * target members. mapArray is the shared state that allows at most one axis per dimension
 * position.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getRuntimeException
import kd.bos.olapServer2.tools.Res.notSupportedException

/**
 * 该类表示一个维度下的一组成员在另一个或多个维度下度量的计算
 * 来源多维度聚合表达式，如：
 * SUM[
 *        邮政编码.深圳 = 股东所在地.广东
 *      , 邮政编码.香港 = 股东所在地.香港 +  股东所在地.台湾
 *      , 股东所在地[广东,香港,台湾] = 股东类别.基金类  @公司维度.(公司A 公司B) * 0.72 + @公司维度.(公司C   公司A)* 0.28
 *      , 股东所在地.广东 = 股东类别.(基金类 战略投资)
 *    ](持股比例)
 */
class MultiDimensionAggComputingUnit(cube: Cube) {
    private val _axes = mutableListOf<Axis>()
    /**
     * Indexed by Dimension.position and sized to the cube's dimension count, so every axis
     * dimension must come from this cube.
     */
    private val mapArray: BooleanArray = BooleanArray(cube.dimensions.count) { false }
    private var _exFilters: MutableList<DimensionFilter>? = null

    val axes: List<Axis> get() = _axes
    val exFilters get() = _exFilters

    /**
     * Rejects a second axis on the same dimension position before appending, which keeps axes and
     * mapArray in step.
     */
    fun add(axis: Axis) {
        val dimIndex = axis.dimension.position
        if (mapArray[dimIndex])
            throw Res.MultiDimensionAggComputingUnitException_3.getRuntimeException(axis.dimension.name)
        mapArray[dimIndex] = true
        _axes.add(axis)
    }

    /**
     * Throws if no axis was added, then delegates validation to each axis in order.
     */
    fun check() {
        if (_axes.isEmpty())
            throw Res.MultiDimensionAggComputingUnitException_4.notSupportedException

        for (elem in _axes)
            elem.check()
    }

    /**
     * 按轴依次返回维度及其因子成员的迭代器
     */
    val factors
        get() = object : Iterator<Pair<Dimension, List<Member>>> {
            // Each read of factors builds a new iterator over the live axes list, so the axes
            // should not change while iterating.
            private val iterator = axes.iterator()

            override fun hasNext(): Boolean = iterator.hasNext()

            override fun next(): Pair<Dimension, List<Member>> {
                val axis = iterator.next()
                val members = mutableListOf<Member>()

                //添加累加运算的因子项
                axis.units.forEach { unit ->
                    members.addAll(unit.factors.map { factor -> factor.factor })
                }
                // Fixed members go after all unit factors and duplicates are kept; units with
                // factors [a, b] and [c] plus fixed [d] give [a, b, c, d].
                axis.fixedMembers.forEach { members.add(it) }//添加固定因子

                return Pair(axis.dimension, members)
            }
        }

    /**
     * Each unit contributes exactly one target, followed by the axis's fixed members; two units
     * plus one fixed member give three targets.
     */
    val targets get() = this.axes.map {axis ->
        Pair(axis.dimension, (axis.units.map { unit -> unit.target } + axis.fixedMembers).toList())
    }.iterator()

    companion object {
        fun getMultiAggComputingUnit(cube: Cube, item: MultiDimensionAggExpression,
                                     cmdMainDim: Dimension?, filterSet: HashSet<String>): MultiDimensionAggComputingUnit {
            val multiAggComputingUnit = MultiDimensionAggComputingUnit(cube)

            for (aggAxis in item.axes) {
                //region 是否有主维度
                val axisMainDim = when (val mainDimensionName = aggAxis.mainDimensionName) {
                    is String -> if (mainDimensionName.isEmpty()) null else cube.dimensions[mainDimensionName]
                    else -> null
                } ?: cmdMainDim ?: throw Res.MultiDimensionAggComputingUnitException_1.notSupportedException
                //endregion

                //region 检查是否与过滤器中的维度重复

                val axisDimName = axisMainDim.name

                //防止同一个维度同时在过滤器及合轴中引用
                if (filterSet.contains(axisDimName)) {
                    throw Res.CheckScopeAndExpress_1.getRuntimeException(
                            aggAxis.expressionItems[0].toString(),
                            axisDimName
                    )
                }
                //endregion

                //region 检查轴是否为空
                if (aggAxis.expressionItems.isEmpty() && aggAxis.fixedMembers.isEmpty())
                    throw Res.AxisException_1.notSupportedException
                //endregion

                //主维度的成员集合
                val members = axisMainDim.members

                //生成维度轴
                val axis = Axis(axisMainDim)

                //region 生成表达式维度轴的单元
                for (expressionItem in aggAxis.expressionItems) {
                    // A null result is skipped, so an axis can end up with no units even when
                    // expressionItems is non-empty.
                    val aggUnit = MultiDimensionAggUnit.create(axisMainDim, expressionItem)
                    if (aggUnit != null)
                        axis.add(aggUnit)
                }
                //endregion

                //region 固定成员
                //如：SUM[持股比例[股东类别.(战略投资 股权投资基金)][公司维度.(公司A 公司B 公司C)]](持股比例)
                for (fixedMemberName in aggAxis.fixedMembers) {
                    val fixedMember = members[fixedMemberName]
                    //region 启用动态计算时跳过非存储成员
                    if (dynamicCalcEnabled && fixedMember.storageType !== MemberStorageTypes.Stored)
                        continue
                    //endregion
                    axis.add(fixedMember)
                }
                //endregion

                //region 轴上没有表达式单元时：无固定成员则返回空单元，否则将固定成员转为过滤器
                if (axis.units.isEmpty()) {
                    if (axis.fixedMembers.isEmpty())
                        // Returns a new, empty unit, so axes and filters built for earlier
                        // expression axes are dropped; names already added to filterSet stay
                        // there.
                        return MultiDimensionAggComputingUnit(cube)

                    // Adding the name to the caller's filterSet makes later axes on this dimension
                    // fail the filter check above.
                    if (!filterSet.add(axisDimName))
                        throw Res.MultiDimensionAggComputingUnitException_3.getRuntimeException(axisDimName)

                    val exFilter = DimensionFilter(axisMainDim)
                    exFilter.members.addAll(axis.fixedMembers)

                    // The filter list is created only when the first filter is needed. A unit that
                    // has filters but no axes skips check() after the loop.
                    multiAggComputingUnit._exFilters = (multiAggComputingUnit._exFilters ?: mutableListOf())
                .also { it.add(exFilter) }
                    continue
                }
                //endregion

                //region 添加合轴项
                multiAggComputingUnit.add(axis)
                //endregion
            }

            //region 检测
            if (multiAggComputingUnit.axes.isNotEmpty() || multiAggComputingUnit.exFilters == null) {
                //仅有过滤器而无聚合轴时不做检测
                multiAggComputingUnit.check()
            }
            //endregion

            return multiAggComputingUnit
        }
    }
}

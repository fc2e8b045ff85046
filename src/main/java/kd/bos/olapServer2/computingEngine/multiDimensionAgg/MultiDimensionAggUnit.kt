/*
 * Holds one target member together with an ordered list of AggFactor terms. The terms come either
 * from a parsed AggExpression or from an AggLambdaBuilder. Under dynamic calculation, the
 * expression path drops dynamic-calc targets and replaces dynamic-calc factor members with their
 * expanded expression factors. add accepts only plus and subtract terms, and check needs at least
 * one term.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.runtimeException

/**
 * 多维度合轴Unit
 */
class MultiDimensionAggUnit(
        xId: Int,
        /**
         * 合轴成员
         */
        val target: Member,
        private val _factors: MutableList<AggFactor> = mutableListOf())
    : AbstractMetadata(xId) {

    /**
     * Units built without a lambda builder get xId -1; only the lambda-based create passes a real
     * id.
     */
    constructor(target: Member) : this(-1, target, mutableListOf())

    constructor(target: Member, factors: MutableList<AggFactor>) : this(-1, target, factors)

    /**
     * 计算公式表达项
     */
    val factors: List<AggFactor>
        get() = _factors


    fun add(elem: AggFactor) {
        // Only add validates operators; both create functions hand the factor list straight to the
        // constructor, so their factors skip this test.
        if (elem.operator !== AggOperators.PLUS && elem.operator !== AggOperators.SUBTRACT)
            throw Res.MultiDimensionAggUnitException_1.runtimeException
        _factors.add(elem)
    }

    /**
     * 多维聚合运算的检测，因子项不能为空
     */
    fun check() {
        // This holds, for example, when every factor of a parsed expression made
        // createBasicAggFactor return null.
        if (this._factors.isEmpty())
            throw Res.MultiDimensionAggUnitException_2.runtimeException
    }

    /**
     * Writes the target name, then each factor's own text separated by spaces, e.g. target A with
     * factors f1 and f2 gives "A = f1 f2".
     */
    override fun toString(): String = "${target.name} = ${factors.joinToString(" ")}"

    companion object {
        fun create(axisDimension: Dimension, source: AggExpression): MultiDimensionAggUnit? {
            val members = axisDimension.members
            //目标成员，带维度名称,如：股东所在地.广东
            val leftMember = members[source.expressLeft]

            // isDynamicCalc on the target decides dropping, while factors below expand only when
            // their type equals DynamicCalc exactly.
            if (dynamicCalcEnabled && leftMember.storageType.isDynamicCalc)
                return null

            //将右边表达带入MultiDimensionAggUnit中，生成带计算表达式项的单元
            //SUM[邮政编码.深圳 = 股东所在地.广东,
            //邮政编码.香港 = 股东所在地.(香港+台湾),
            // 股东所在地.广东=股东类别.战略投资,
            // 股东所在地.香港=股东类别.通用*0.9,
            // 股东所在地.台湾=股东类别.(通用*0.9 战略投资) ](持股比例)
            val aggFactors = mutableListOf<AggFactor>()
            for (aggPair in source.expressRight) {
                val factorMember = members[aggPair.name]
                // The dynamic member's expanded factors are added in place of the member itself,
                // so its terms join this unit's sum directly.
                if (dynamicCalcEnabled && factorMember.storageType == MemberStorageTypes.DynamicCalc) {
                    //如果是可变成员以表达式展开即可
                    aggFactors.addAll(factorMember.expandedExpression.factors)
                } else {
                    // A null factor is skipped, which can leave the unit empty for check to reject
                    // later.
                    val factor = AggFactor.createBasicAggFactor(aggPair, members)
                    if (factor != null)
                        aggFactors.add(factor)
                }
            }

            return MultiDimensionAggUnit(leftMember, aggFactors)
        }

        /**
         * 持股比例[所在地域.深圳] = -1 * 持股比例[所在地域.北京]  + 1 * 持股比例[所在地域.上海]
         * or
         * 持股比例[所在地域.深圳] = 持股比例[所在地域.北京] + 持股比例[所在地域.上海] + 持股比例[所在地域.浙江]
         * @param left 目标成员名称
         * @param aggLambda 聚合表达式构建器
         * @param members 成员集合
         */
        fun create(left: String, aggLambda: AggLambdaBuilder, members: MemberCollection): MultiDimensionAggUnit {
            val factors = aggLambda.factors
            val aggFactors = mutableListOf<AggFactor>()
            for (factor in factors) {
                // Each lambda factor keeps its own id, x id and operator; the member is resolved
                // by name in the given collection.
                val aggFactor = AggFactor(factor.x.id, members[factor.name], factor.id, factor.aggOperator)
                aggFactors.add(aggFactor)
            }

            // The unit takes its id from aggLambda.x.id.
            return MultiDimensionAggUnit(aggLambda.x.id, members[left], aggFactors)
        }
    }
}

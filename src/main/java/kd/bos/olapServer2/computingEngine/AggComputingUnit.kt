/*
 * Computes one cell of a main dimension as an arithmetic chain over members of that same
 * dimension. The constructor resolves the left-hand member into the single target cell. It also
 * registers one factor per right-hand item in a FactorCollection, keeping the factor and operator
 * arrays index-aligned. execute then reads each factor value from the scope and folds the values
 * strictly left to right.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

class AggComputingUnit(dimensions: DimensionCollection, private val expressItem: AggExpression, mainDim: Dimension, override val computeMode: ComputeMode) : IComputingUnit {
    override val target: OverrideData

    private val factorsMembers : Array<AggFactor>
    private val _factors: Array<Factor>
    private val _factorCol: FactorCollection

    init {
        val dimPos = mainDim.position
        val members = mainDim.members
        // The member named by the expression's left side supplies the position on mainDim of the
        // cell this unit writes.
        val member = members[expressItem.expressLeft]
        val targetPos = member.position
        target = OverrideSingleData(dimensions, dimPos, targetPos)
        val expressRight = expressItem.expressRight
        require(expressRight.isNotEmpty())
        factorsMembers = Array(expressRight.size) {
            AggFactor.createFrom(expressRight[it], members)
        }
        val fs = FactorCollection()
        // _factors[i] is the handle fs.register returns for factorsMembers[i]; execute relies on
        // both arrays sharing this index order.
        _factors = Array(factorsMembers.size) {
            val data = OverrideSingleData(dimensions, mainDim.position, factorsMembers[it].factor.position)
            fs.register(data)
        }
        _factorCol = fs
    }

    override val factors get() = _factorCol

    override fun execute(scope: IComputingScope): Any? {
        if (_factors.isEmpty()) return undefined
        val first = factorsMembers[0]
        var result = getResultValue(scope, _factors[0])
        // The first factor's operator only sets its sign: SUBTRACT negates it, and any other
        // operator passes it through DragonEngine.plus. For factors A (SUBTRACT), B (PLUS) and C
        // (MULTIPLY) the result is ((-A)+B)*C, with no precedence between operators.
        result = if (first.operator == AggOperators.SUBTRACT) {
            DragonEngine.negate(result)
        } else {
            DragonEngine.plus(result)
        }
        var i = 1
        val length = factorsMembers.size
        while (i < length) {
            val member = factorsMembers[i]
            result = operate(result, getResultValue(scope, _factors[i]), member.operator)
            i++
        }
        return result
    }

    /**
     * Undefined scope values become null before they reach DragonEngine arithmetic.
     */
    private fun getResultValue(scope: IComputingScope, factor: Factor): Any? = scope.getValue(factor).let { if (it == undefined) null else it }

    private fun operate(a: Any?, b: Any?, operator: AggOperators): Any? = when (operator) {
        AggOperators.PLUS -> DragonEngine.add(a, b)
        AggOperators.SUBTRACT -> DragonEngine.sub(a, b)
        AggOperators.MULTIPLY -> DragonEngine.mul(a, b)
        AggOperators.DIVIDE -> DragonEngine.div(a, b)
        else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, operator)
    }

    override fun toString() = this.expressItem.toString()
}

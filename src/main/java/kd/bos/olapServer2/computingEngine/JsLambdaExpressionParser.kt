/*
 * Turns a JavaScript lambda expression into a computing unit: the left side becomes the target
 * override data, each right-side factor is registered with its own text as alias, and every unit
 * gets the script engine held by ComputingCommandExecutor.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension

class JsLambdaExpressionParser : LambdaExpressionParser<JsLambdaExpression, JsExpressionComputingUnit> {

    constructor(cube: Cube, mainDimension: Dimension?) : super(cube, mainDimension)

    override fun parse(item: JsLambdaExpression): JsExpressionComputingUnit {
        val mode = ComputingHelper.getComputeMode(item.expression)
        val target = getOrCreateOverrideData(item.expressLeft)
        val factors = FactorCollection()
        for (factor in item.expressRight) {
            factors.registerAlias(factor, getOrCreateOverrideData(factor))
        }

        return JsExpressionComputingUnit(item.expression, target, factors, ComputingCommandExecutor.jsScriptEngine, mode)
    }
}

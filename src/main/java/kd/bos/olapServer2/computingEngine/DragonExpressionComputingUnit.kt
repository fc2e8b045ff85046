/*
 * An expression unit whose execute evaluates a pre-parsed IExpr against the DragonObjectBinding
 * stored in the computing scope.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding

/**
 * Dragon 公式的计算单元：以计算范围提供的对象绑定执行解析后的公式（因子已替换为 FactoryExpr），结果即目标的值
 */
class DragonExpressionComputingUnit(
    lambda: String,
    target: OverrideData,
    factors: IFactorCollection,
    computeMode: ComputeMode,
    private val expr: IExpr
) : ExpressionComputingUnit(lambda, target, factors, computeMode) {

    override fun execute(scope: IComputingScope): Any? {
        // The binding is read from a fixed internal-variable slot of the scope; a value of any
        // other type there makes the cast throw ClassCastException.
        val ctx = scope.getInternalVariable(ComputingScope.DragonComputingContext_Index) as DragonObjectBinding
        return expr.execute(ctx)
    }
}

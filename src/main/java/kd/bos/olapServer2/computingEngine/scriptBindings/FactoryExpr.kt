/*
 * Marks a position in a parsed formula where a Factor stands, so the formula can be evaluated
 * without resolving the Factor by name. Executing it asks the context for the value, which
 * DragonObjectBinding reads from the scope by that factor.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.Factor

class FactoryExpr(val factor: Factor, override val charIndexAtFormula: Int) : IExpr {

    /**
     * Returns a fixed precedence of 90 for this expression node.
     */
    override val priority: Int
        get() = 90

    override fun encode(): String {
        return factor.toString()
    }

    override fun execute(ctx: IExecuteContext): Any? {
        return ctx.getValue(this)
    }

    override var returnDataType = 0

}

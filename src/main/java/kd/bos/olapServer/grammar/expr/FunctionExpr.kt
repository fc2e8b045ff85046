/*
 * Function-call node: its return type and its execution come from the registered DragonFunction,
 * which receives the argument nodes rather than their values and so decides which arguments to
 * evaluate.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext

internal class FunctionExpr(
    private val function: DragonFunction,
    override val subExprs: Array<IExpr>,
    override val charIndexAtFormula: Int
) : IFunctionExpr {
    override val priority: Int
        get() = ConstantExpr.ATOM_PRIORITY

    override var returnDataType: Int = function.returnDataType

    override fun getName(): String = function.name

    override fun execute(ctx: IExecuteContext): Any? = function.execute(ctx, subExprs)

    /**
     * Arguments are re-encoded and joined with ", ", giving for example f(1, a).
     */
    override fun encode(): String = subExprs.joinToString(", ", "${function.name}(", ")") { it.encode() }
}

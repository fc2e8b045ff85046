/*
 * Plain-name leaf: execute asks the context for a value by passing the node itself, and encode
 * returns the name as written.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

internal class VariantExpr(private val name: String, override val charIndexAtFormula: Int) : IVariantExpr {
    override val priority: Int
        get() = ConstantExpr.ATOM_PRIORITY

    override var returnDataType: Int = 0

    override fun getName(): String = name

    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = name
}

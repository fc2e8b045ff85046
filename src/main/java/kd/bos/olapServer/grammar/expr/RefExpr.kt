/*
 * Reference leaf: its value comes from the context, and encode restores brackets only when the
 * source used them, since bracket text may hold characters that a plain name can't.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * @param bracketed 公式中是否以 [ ] 书写
 */
internal class RefExpr(private val name: String, private val bracketed: Boolean, override val charIndexAtFormula: Int) : IRefExpr {
    override val priority: Int
        get() = ConstantExpr.ATOM_PRIORITY

    override var returnDataType: Int = 0

    override fun getName(): String = name

    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = if (bracketed) "[$name]" else name
}

/*
 * Literal node: execute ignores the context and returns the parsed value, while encode returns the
 * text kept from parsing, so numbers keep their written form.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * 常量：数值、字符串、null、true/false
 * @param text 公式中的文本（字符串带引号）
 */
internal class ConstantExpr(val value: Any?, private val text: String, override val charIndexAtFormula: Int) : IExpr {
    override val priority: Int
        get() = ATOM_PRIORITY

    override var returnDataType: Int = 0

    override fun execute(ctx: IExecuteContext): Any? = value

    override fun encode(): String = text

    companion object {
        /**
         * The highest priority, so operator encode never puts parentheses around an atom.
         */
        const val ATOM_PRIORITY = 90

        /**
         * 字符串常量的公式文本：不支持转义，选用值中没有的引号
         */
        fun quote(value: String): String = if (value.contains('"')) "'$value'" else "\"$value\""
    }
}

/*
 * The parser builds trees of these nodes, execute evaluates a tree against a context, and encode
 * turns a tree back into formula text using priority for parentheses.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * 表达式节点
 */
interface IExpr {
    /**
     * 节点在公式文本中的字符位置
     */
    val charIndexAtFormula: Int

    /**
     * 优先级，数值越大结合越紧（常量、变量、函数为 90），encode 时据此决定是否加括号
     */
    val priority: Int

    /**
     * 返回值类型（0 表示不限定）
     */
    var returnDataType: Int

    fun execute(ctx: IExecuteContext): Any?

    /**
     * 还原为公式文本
     */
    fun encode(): String
}

package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 可注册到 DragonEngine 的函数
 * @param name 函数名（区分大小写）
 */
abstract class DragonFunction(val name: String) {
    /**
     * 返回值类型（0 表示不限定）
     */
    open var returnDataType: Int = 0

    /**
     * 解析时检查参数，不合法时抛出异常
     */
    abstract fun checkSubExprsDataType(subExprs: Array<out IExpr>)

    /**
     * Evaluates the call; the function itself runs each argument expression through ctx, as
     * TwiceFun does.
     */
    abstract fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any?
}

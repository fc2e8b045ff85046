/*
 * A call node whose name is that of its registered function.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 函数调用节点，子表达式即参数
 */
interface IFunctionExpr : IOpExpr {
    fun getName(): String
}

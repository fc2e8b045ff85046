/*
 * Nodes with children, where the position in subExprs fixes each operand's role.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 带子表达式的节点（运算符、函数）；子表达式数组可以原地替换
 */
interface IOpExpr : IExpr {
    val subExprs: Array<IExpr>
}

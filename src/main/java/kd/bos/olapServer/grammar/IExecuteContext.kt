/*
 * VariantExpr and RefExpr pass themselves to getValue to obtain their value during execute.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 表达式执行上下文：提供变量、引用等节点的取值
 */
interface IExecuteContext {
    fun getValue(expr: IExpr?): Any?
}

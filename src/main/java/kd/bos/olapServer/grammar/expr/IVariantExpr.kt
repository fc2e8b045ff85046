/*
 * A leaf identified by name alone, whose value comes from the execute context.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 变量节点：不带分隔符的成员名，如 A001
 */
interface IVariantExpr : IExpr {
    fun getName(): String
}

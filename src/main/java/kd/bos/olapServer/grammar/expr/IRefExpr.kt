package kd.bos.olapServer.grammar.expr

/**
 * 引用节点：带分隔符的维度成员引用，如 Account.A001、Account@A001 或 [Account@A001,Period@P01]
 */
interface IRefExpr : IExpr {
    fun getName(): String
}

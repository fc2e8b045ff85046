package kd.bos.olapServer.grammar.exception

/**
 * 公式语法错误
 */
class DragonSyntaxException(message: String, charIndexAtFormula: Int) : AbstractDragonException(message, charIndexAtFormula)

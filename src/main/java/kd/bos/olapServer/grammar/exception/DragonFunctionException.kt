package kd.bos.olapServer.grammar.exception

/**
 * 函数注册、查找或参数检查错误
 */
class DragonFunctionException(message: String, charIndexAtFormula: Int, cause: Throwable? = null) :
    AbstractDragonException(message, charIndexAtFormula, cause)

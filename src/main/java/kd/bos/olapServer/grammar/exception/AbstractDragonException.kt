package kd.bos.olapServer.grammar.exception

/**
 * 公式引擎解析异常的基类
 * @param charIndexAtFormula 出错位置在公式文本中的字符位置
 */
abstract class AbstractDragonException(
    message: String,
    val charIndexAtFormula: Int,
    cause: Throwable? = null
) : RuntimeException(message, cause)

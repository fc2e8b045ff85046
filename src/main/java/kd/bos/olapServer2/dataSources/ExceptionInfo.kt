/*
 * Error details returned to a caller: the top-level message and a flattened trace.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 描述：服务异常信息
 */
class ExceptionInfo @JsonCreator constructor(@JsonProperty("errorMsg") val errorMsg: String,
                                             @JsonProperty("stackTrace") val stackTrace: ArrayList<String>
) {

    /**
     * Walks the cause chain from e outward. For each throwable it adds a class-and-message header,
     * then that throwable's stack frames. A two-level chain therefore yields two header lines.
     */
    constructor(e: Throwable): this(e.message ?: "", ArrayList<String>()) {
        var currentException: Throwable? = e
        while (currentException != null) {
            stackTrace.add("${currentException.javaClass}: ${currentException.localizedMessage}")
            currentException.stackTrace.forEach { stackTrace.add(it.toString()) }
            currentException = currentException.cause
        }
    }
}

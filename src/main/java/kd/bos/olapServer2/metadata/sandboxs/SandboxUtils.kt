/*
 * Builds the NotSupportedException for sandbox executors by formatting the rejected action into a
 * resource message.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

object SandboxUtils {
    fun notSupportedException(errorAction: String): NotSupportedException {
        return NotSupportedException(Res.format(Res.SandboxUtilsException_1, errorAction))
    }
}

/*
 * Implements getThreadTraces, a diagnostic that snapshots the stack traces of all JVM threads and
 * returns them as one text under the key "result". Each live thread contributes a header line with
 * its name, id and state. One tab-indented line per stack frame follows the header.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class ThreadTracesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() {
            return "getThreadTraces"
        }

    override val description: String
        get() {
            return Res.ThreadTracesFunctionExecutor_Description
        }

    override val functionInfo: FunctionInfo
        get() {
            return FunctionInfo(name, description, true, false).addResult(
                    FunctionInfo.ResultItem("result", null, "string")
            )
        }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val threads = Thread.getAllStackTraces()

        val sb = StringBuilder()
        threads.forEach { th, tr ->
            if (th.isAlive) {
                sb.append("${th.name} [${th.id}]: ${th.state.name}").appendln()
                tr.forEach { s ->
                    sb.append("\t${s}").appendln()
                }
            }
            // This blank separator is appended for every map entry, so a thread that died after
            // the snapshot still leaves an empty line.
            sb.appendln()
        }

        val result = PropertyBag()
        result["result"] = sb.toString()
        return result
    }
}

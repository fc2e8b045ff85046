/*
 * Routes a metadata command for one cube's sandbox. Sandbox-type commands go to
 * SandboxCommandExecutor, which creates or drops the sandbox. Member and aggregation-factor
 * commands run inside the sandbox workspace that enterSandbox hands to the callback. Any other
 * type throws NotSupportedException from inside that callback.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.MemberMetadataCommand
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataSandboxCommandExecutor(private val metaCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeName: String, private val sandBoxIdentity: String) {
    fun run() {
        if (this.metaCmdInfo.metadataType == MetadataTypes.Sandbox) {
            // The sandbox itself is handled without entering it, since a create command runs
            // before the sandbox exists.
            SandboxCommandExecutor(this.metaCmdInfo, this.olapWorkspace, this.cubeName, this.sandBoxIdentity).run()
            return
        } else {
            this.olapWorkspace.enterSandbox(this.cubeName, this.sandBoxIdentity) { sandboxWorkspace ->
                when (this.metaCmdInfo.metadataType) {
                    MetadataTypes.Member -> {
                        // Member commands receive both the base workspace and the sandbox
                        // workspace, while aggregation-factor commands receive only the sandbox
                        // one.
                        val cellSet = MemberMetadataCommand(this.metaCmdInfo, this.olapWorkspace, sandboxWorkspace)
                        cellSet.execute()
                    }
                    MetadataTypes.AggFactor -> {
                        val cellSet = AggFactorMetadataCommand(this.metaCmdInfo, sandboxWorkspace)
                        cellSet.execute()
                    }
                    else -> {
                        throw NotSupportedException(Res.MetadataSandboxCommandExecutorException_1)
                    }
                }
            }
            return
        }
    }
}

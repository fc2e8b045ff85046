/*
 * Creates or drops a sandbox workspace for a cube, after checking that the command names this cube
 * and this sandbox identity, both compared case-insensitively.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator

class SandboxCommandExecutor(private val metaCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeName: String, private val sandBoxIdentity: String) {
    fun run() {
        // require throws IllegalArgumentException on a mismatch, so a command cannot act on a cube
        // or sandbox other than the one this executor was built for.
        require(this.metaCmdInfo.ownerUniqueName.equals(this.cubeName, true))
        require(this.metaCmdInfo.name.equals(this.sandBoxIdentity, true))
        StringValidator.validate(this.metaCmdInfo.name)
        when (this.metaCmdInfo.action) {
            CommandTypes.create -> {
                this.olapWorkspace.createSandboxWorkspace(this.cubeName, this.sandBoxIdentity)
            }
            CommandTypes.drop -> {
                this.olapWorkspace.dropSandboxWorkspace(this.cubeName, this.sandBoxIdentity)
            }
            else -> {
                // Any action other than create or drop is rejected, with the action's text placed
                // in the shared message.
                throw SandboxUtils.notSupportedException(this.metaCmdInfo.action.toString())
            }
        }
    }
}

/*
 * Maps a replication status to the privileges it forbids: the when picks the allowed bits, and the
 * result is their complement.
 */
package kd.bos.olapServer2.security

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.security.PrivilegeType.*
import kd.bos.olapServer2.tools.Res

class StatusAccessStrategy(private val status:ReplicationStatus): IAccessStrategy{
    override val forbidPrivilege: Int = run {
        val code = when(status){
            ReplicationStatus.None-> All.code
            ReplicationStatus.Master-> All.code xor TotalRecovery.code
            ReplicationStatus.Slave-> Read.code or TotalBackup.code or SingleCubeRecovery.code or SingleCubeBackup.code
            ReplicationStatus.Transfering-> None.code
            ReplicationStatus.Backup-> Read.code or SingleCubeBackup.code
            ReplicationStatus.Recover-> None.code
            ReplicationStatus.Unavailable-> None.code
            else->throw NotSupportedException()
        }
        // Inverting turns allowed bits into forbidden ones. Backup allows 1|32=33, so it forbids
        // everything except Read and SingleCubeBackup. None (All) forbids nothing and is skipped
        // by add, while Transfering, Recover and Unavailable forbid every bit.
        code.inv()
    }

    override val message: String
        get() = Res.format(Res.StatusAccessStrategyException_1, status.name)
}

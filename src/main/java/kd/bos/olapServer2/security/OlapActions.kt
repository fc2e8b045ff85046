/*
 * Each action's code is the OR of the PrivilegeType bits it needs, and verify rejects the action
 * if any of those bits is forbidden.
 */
package kd.bos.olapServer2.security

import kd.bos.olapServer2.security.PrivilegeType.*

enum class OlapActions(val code:Int) {
    ActionQuery(Read.code),
    ActionMetadataUpdate(MetadataWrite.code),
    ActionTotalBackup(Read.code or TotalBackup.code),
    ActionTotalRecovery(Write.code or TotalRecovery.code),
    ActionCubeBackup(Read.code or SingleCubeBackup.code),
    ActionCubeRecovery(SingleCubeRecovery.code),
    ActionCompute(Read.code or Write.code or Compute.code),
    ActionWrite(Read.code or Write.code)
}

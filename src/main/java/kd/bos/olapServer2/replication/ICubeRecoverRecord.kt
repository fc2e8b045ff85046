/*
 * A redo record that restores a cube from recovery files at a page LSN.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface ICubeRecoverRecord : IRedoRecord {
    fun recoveryCube(olapWorkspace: OlapWorkspace,recoveryFilesPath: String, pageLsn: Long)
}

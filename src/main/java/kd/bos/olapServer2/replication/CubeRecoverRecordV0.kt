/*
 * Older form of the cube-recover redo record: the header's cube id is used as it stands, and the
 * whole body is taken as an MD5 digest. Its recovery step restores no data. It only checks that a
 * workspace exists for that cube and that its MD5 matches the recorded one, and it throws a
 * resource-message exception if either check fails.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeRecoverRecordV0(val head:RedoRecordHead, val body: ByteBuffer) : ICubeRecoverRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val isOlapLevel: Boolean
        get() = true

    override val tid: Long
        get() = head.tid

    private fun getMd5() : ByteArray {
        require(head.type == RedoType.CubeRecover)
        // Returns the buffer's whole backing array, whatever its current position.
        return body.array()
    }

    override fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long) {
        val workspace = olapWorkspace.tryGetByCubeId(cubeId)
        if (workspace == null) {
            throw Res.getRuntimeException(Res.format(Res.ReplayCoordinatorException_2, cubeId))
        }
        val expectMd5 = workspace.md5
        val actualMd5 = getMd5()
        if (!expectMd5.contentEquals(actualMd5)) {
            throw Res.getRuntimeException(Res.format(Res.ReplayCoordinatorException_3, cubeId, workspace.metadata.name))
        }
    }

    override fun toString(): String {
        return "cubeID: ${head.cubeId}, tid: ${head.tid}, cubeRecover\n"
    }
}

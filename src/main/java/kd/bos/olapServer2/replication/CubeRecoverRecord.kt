/*
 * Redo record that restores a whole cube from a backup file during replay. The body carries two
 * length-prefixed byte strings, the cube name and then the backup file name, and both are consumed
 * from the buffer at construction. The cube id comes from the header. recoveryCube runs a recovery
 * from the named backup file and then renames it after the cube and page LSN. If the named file is
 * gone, it recovers from the file with that new name instead.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.file.Paths

import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

open class CubeRecoverRecord(val head:RedoRecordHead, val body:ByteBuffer) : ICubeRecoverRecord {

    /**
     * Must stay before fileName: both read the body in order, so swapping them swaps the two
     * values.
     */
    val cubeName: String = parseCubeName()

    val fileName: String = parseFileName()

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = parseCubeId()

    override val isOlapLevel: Boolean
        get() = true

    override val tid: Long
        get() = head.tid

    // 记录头中的cubeId以按位取反的负数形式保存
    private fun parseCubeId(): Int {
        val cId = head.cubeId
        require(cId < 0)
        // For example, a stored -4 inverts to cube id 3.
        return cId.inv()
    }

    private fun parseCubeName():String {
        // The single length byte is read unsigned, so a byte of -56 gives 200 and names are 1 to
        // 255 bytes long.
        val length = body.get().toInt() and 0xff
        require(length > 0)
        val name = ByteBuffer.allocate(length)
        body.get(name.array(), 0, length)
        // The bytes are decoded with the platform default charset.
        return String(name.array())
    }

    fun parseFileName() :String{
        val length = body.get().toInt() and 0xff
        require(length > 0)
        val fName = ByteBuffer.allocate(length)
        body.get(fName.array(), 0, length)
        return String(fName.array())
    }

    override fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long) {
        val cubeBackupFile = Paths.get(recoveryFilesPath, fileName).toFile()
        if (cubeBackupFile.exists()){
            val info = RecoveryCommandInfo(cubeName, DirectFile())
            RecoveryCommandExecutor(olapWorkspace, info, cubeName,
                olapWorkspace.rootPath, cubeBackupFile.inputStream(), cubeId).run()
            // For example, cube sales at pageLsn 42 gives sales_42.backup.
            val newName = "$cubeName"+ '_' + pageLsn +".backup"
            val newBackupFile = Paths.get(recoveryFilesPath, newName).toFile()
            // An existing file with the target name is removed first, so the renamed backup can
            // take that name.
            if (newBackupFile.exists()){
                newBackupFile.delete()
            }
            if (!FileTools.rename(cubeBackupFile, newName)){
                throw Res.getRuntimeException("error,replay backupFile[${cubeBackupFile.absolutePath}] rename failed.")
            }
        } else {
            // 该文件可能已经在回放的时候被重命名了
            val targetName = "$cubeName"+ '_' + pageLsn +".backup"
            val targetBackupFile = Paths.get(recoveryFilesPath, targetName).toFile()
            val info = RecoveryCommandInfo(cubeName, DirectFile())
            RecoveryCommandExecutor(olapWorkspace, info, cubeName,
                olapWorkspace.rootPath, targetBackupFile.inputStream(), cubeId).run()
        }
    }

    override fun toString(): String {
        return "cubeID: $cubeId, tid: ${head.tid}, cubeName:$cubeName, fileName:$fileName cubeRecover\n"
    }
}

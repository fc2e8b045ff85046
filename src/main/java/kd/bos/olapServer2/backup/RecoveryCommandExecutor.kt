/*
 * Runs a cube recovery from an incoming stream, then records the result in a transaction.
 * CubeRecovery reads the stream, which is closed before the transaction begins. The transaction id
 * from the stream becomes the cube's version and is passed in a metadata-updated event together
 * with the command info and the optional file name.
 */
package kd.bos.olapServer2.backup

import java.io.DataInputStream
import java.io.InputStream

import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.storages.OlapWorkspace

class RecoveryCommandExecutor(
    private val olapWorkspace: OlapWorkspace,
    private val commandInfo: RecoveryCommandInfo,
    private val cubeName: String,
    private val rootPath: String,
    private val webInputStream: InputStream,
    private val cubeId: Int,
    private val recoveryFileName: String? = null
) {
    init {
        require(cubeName.isNotBlank())
        require(cubeId > 0)
    }

    fun run() {
        // use closes the DataInputStream, and with it the buffered web stream, once recovery
        // returns or throws.
        val transactionId = DataInputStream(webInputStream.buffered()).use { inputStream ->
            val cubeRecovery = CubeRecovery(olapWorkspace, cubeName, rootPath, inputStream, cubeId)

            //执行恢复
            cubeRecovery.recovery()

            cubeRecovery.transactionId
        }

        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val tran = cubeWorkspace.transactionManager.beginTransaction()
        try {
            //更新事务版本
            cubeWorkspace.transactionManager.updateVersion(transactionId)
            //发送元数据事件
            cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, MetadataUpdatedEventArgs(transactionId, commandInfo, recoveryFileName))

            tran.commit()
        } catch (ex: Throwable) {
            tran.rollback()
            throw ex
        }
    }
}

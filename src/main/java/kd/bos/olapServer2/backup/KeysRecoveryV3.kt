/*
 * Restores dimension keys for the unnamed partition from one KeyFileRecovery per dimension,
 * registered through addDimensionFile. During recovery, each file is checked against the cube's
 * dimensions and decoded to its temp file. After all are decoded, writeKeys is handed to the
 * context as a task.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * 从lzma中恢复成员
 */
internal class KeysRecoveryV3(private val context: RecoveryContext) : IRecoveryItem {
    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        recoveryCoreV3(decoder)
    }

    fun addDimensionFile(fileRecovery: KeyFileRecovery) {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV3(decoder: Decoder) {
        val realWorkspace = context.getRealWorkspace("")
        val cube = realWorkspace.metadata

        // Files must match the cube's dimensions in both count and order; require throws
        // IllegalArgumentException on a mismatch.
        require(cube.dimensions.count == _dimensionList.count())
        try {
            for (i in _dimensionList.indices) {
                require(cube.dimensions[i].name == _dimensionList[i].dimensionName)
                _dimensionList[i].writeToTemp(decoder)
            }
            context.submitTask { writeKeys(cube.name, realWorkspace) }
        } catch (ex: Exception) {
            close()
            throw ex
        }
    }

    private fun writeKeys(cubeName: String, realWorkspace: AbstractCubeWorkspace) {
        TODO()
    }

    private fun close() {
        for (fileRecovery in _dimensionList) {
            fileRecovery.close()
        }
        _dimensionList.clear()
    }
}

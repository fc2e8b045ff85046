/*
 * Restores dimension keys for one named partition from one KeyFileRecovery per dimension,
 * registered through addDimensionFile in the cube's dimension order. Each file must carry this
 * partition's name. Its dimension name, with separator characters stripped, must equal the
 * partition path joined with the matching dimension name. Only after every file has been checked
 * and decoded to its temp file is writeKeys handed to the context as a task.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * 从lzma中恢复成员
 */
internal class KeysRecoveryV4(private val partitionName: String, private val context: RecoveryContext) : IRecoveryItem {
    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        recoveryCoreV4(decoder)
    }

    fun addDimensionFile(fileRecovery: KeyFileRecovery) {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV4(decoder: Decoder) {
        val realWorkspace = context.getRealWorkspace(partitionName)
        val cube = realWorkspace.metadata

        require(cube.dimensions.count == _dimensionList.count())
        try {
            for (i in _dimensionList.indices) {
                require(_dimensionList[i].partitionName == partitionName)

                // 去掉路径分隔符后再比较维度文件名
                val expect = Paths.get(_dimensionList[i].dimensionName).toString().replace("\\", "")
                        .replace("/", "")
                val actual = Paths.get(partitionName, cube.dimensions[i].name).toString().replace("\\", "")
                        .replace("/", "")
                if (expect != actual) {
                    throw IllegalArgumentException("dimension name error, $expect \t $actual")
                }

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

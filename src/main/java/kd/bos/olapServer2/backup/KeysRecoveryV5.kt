/*
 * Restores a partition's dimension keys from a backup. Each registered key file recovery is
 * checked against the cube's dimensions in the same order and given the LZMA decoder. A task
 * submitted to the context then reads the per-dimension run-length files side by side and writes
 * the combined key rows through the partition's dimension keys writer. addDimensionFile must be
 * called once per dimension, in the cube's dimension order, before recovery runs. The list is
 * shared between the recovery call and the submitted task, and close empties it on failure or
 * after writing.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

import kd.bos.olapServer2.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

internal class KeysRecoveryV5(
    private val partitionName: String,
    private val context: RecoveryContext
) : IRecoveryItem {
    private val _dimensionList = ArrayList<KeyFileRecovery>()

    fun addDimensionFile(fileRecovery: KeyFileRecovery) {
        _dimensionList.add(fileRecovery)
    }

    override fun recovery(decoder: Decoder) {
        recoveryCoreV5(decoder)
    }

    private fun recoveryCoreV5(decoder: Decoder) {
        val cubeWorkspace = context.getRealWorkspace(partitionName)
        val cube = cubeWorkspace.metadata
        // Counts must match exactly, because list entry i is compared with cube dimension i below.
        require(cube.dimensions.count == _dimensionList.size)
        try {
            _dimensionList.forEachIndexed { index, dimBak ->
                require(dimBak.partitionName == partitionName)
                // Both names have their separators removed so that "p1/Account" and "p1\Account"
                // compare equal. Example: partition "p1" and dimension "Account" give s2 =
                // "p1Account", so the backup's name must carry the partition prefix.
                val s1 = Paths.get(dimBak.dimensionName).toString().replace("\\", "").replace("/", "")
                val s2 = Paths.get(partitionName, cube.dimensions[index].name).toString().replace("\\", "").replace("/", "")
                if (s1 != s2) throw IllegalArgumentException("dimension name error, $s1 \t $s2")

                dimBak.writeToTemp(decoder)
            }

            // Key writing is deferred to the context's task and is submitted only after every file
            // has been decoded without error.
            context.submitTask { writeKeys(cubeWorkspace) }
        } catch (ex: Exception) {
            // On any failure the files are released before the exception is rethrown.
            close()
            throw ex
        }
    }

    private fun writeKeys(realWorkspace: AbstractCubeWorkspace) {
        try {
            // One reader is opened per dimension file, in list order, so each key column lines up
            // with the cube's dimension index.
            RunLengthDimensionKeyReader(_dimensionList.indices.map { index ->
                RunLengthIntListReader(_dimensionList[index].filePath.safeInputStream().buffered())
            }.toTypedArray()
            ).use { reader ->
                realWorkspace.createPartitionWriteAdapter().createDimensionKeysWriter().use { writer ->
                    CancellableToken.continueToken.let { token ->
                        while (reader.next() && token.canContinue()) {
                            writer.write(reader.current)
                        }
                    }
                    writer.flush()
                }
            }
        } finally {
            // Releases the files whether writing succeeded, failed or was cancelled.
            close()
        }
    }

    private fun close() {
        _dimensionList.forEach { it.close() }
        _dimensionList.clear()
    }
}

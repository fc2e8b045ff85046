/*
 * Restores one cube from a backup stream into a directory under the root path, then registers it
 * in the workspace metadata. Recovery holds the cube lock, clears any old directory, reads a
 * 23-byte header to pick the format version, and reads a transaction id for versions 3 to 5.
 * Versions below 5 go to a factory; version 5 reads an item manifest and LZMA decoder properties,
 * then restores every item in a parallel task scope tied to the shared recovery context. Every
 * step consumes the same stream, so the read order must match the backup layout.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.metadata.InvalidDataMinBitmapBuilder
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.CubeFactoryCreator
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class CubeRecovery(
    private val olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val inputStream: DataInputStream,
    private val cubeId: Int
) {
    /**
     * Stays 1 until validateHeader overwrites it, so the header must be read before anything
     * checks the version.
     */
    private var fileVersion = 1

    private val cubePath: String

    private val context: RecoveryContext

    /**
     * Stays -1 until innerRecovery runs; versions 1 and 2 carry no id and get 0.
     */
    var transactionId = -1L
        private set

    init {
        StringValidator.validate(cubeName)
        cubePath = Paths.get(rootPath, cubeName).toString()
        context = RecoveryContext(cubePath)
    }

    fun recovery() {
        // The lock is held across the whole restore, including the metadata registration at the
        // end.
        olapWorkspace.lockManager.lock(cubeName).use {
            if (FileTools.isExist(cubePath)) {
                // Removes a previous copy so restored files never mix with old ones.
                FileTools.deleteDir(fileSafeConstructor(cubePath))
                innerRecovery()
            } else {
                innerRecovery()
            }
        }
    }

    private fun innerRecovery() {
        validateHeader()

        // For example, a version-4 stream holds an 8-byte long right after the header.
        transactionId = when (fileVersion) {
            3, 4, 5 -> inputStream.readLong()
            else -> 0
        }

        CancellableToken.withCancellable({
            if (fileVersion < 5) {
                CubeFactoryCreator.create().recovery(
                    fileVersion,
                    cubeName,
                    rootPath,
                    inputStream
                )
            } else {
                FileTools.createFile(cubePath, false)
                // The manifest is read before the decoder properties because that is their order
                // in the stream.
                val fileList = readRecoveryList()
                val decoder = createDecoder()
                ParallelTaskManager.begin().use {
                    val cancellable = CancellableToken.continueToken
                    fileList.forEach { file ->
                        if (cancellable.canContinue()) {
                            file.recovery(decoder)
                        }
                    }
                    // Waits inside the task scope so queued restore work finishes before the scope
                    // closes and before renameCube reads the restored metadata.
                    context.waitTasks()
                }
            }

            renameCube()

            buildValidBitmap()
        }, {
            // The second callback closes the context and deletes the partial directory; the third
            // only closes the context.
            context.close()
            if (FileTools.isExist(cubePath))
                FileTools.deleteDir(fileSafeConstructor(cubePath))
        }, {
            context.close()
        })

        // Runs after the cancellable block and still under the cube lock.
        updateOlapMetadata()
    }

    /**
     * Builds the invalid-data bitmap when the recovered cube has rows and valid-data rules.
     */
    private fun buildValidBitmap() {
        val workspace = context.cubeWorkspace
        val rows = workspace.rowCount
        // Both conditions are needed: an empty cube or one with no valid-data rules skips the
        // build.
        if (rows > 0 && workspace.metadata.validDataRules.count > 0) {
            InvalidDataMinBitmapBuilder(workspace).build()
        }
    }

    private fun validateHeader() {
        val headerByte = ByteArray(23)
        val len = inputStream.readByteArray(headerByte)
        // A stream that ends before 23 bytes fails with the generic header error.
        if (len != 23) {
            throw Res.getRuntimeException(Res.CubeRecoveryException_2)
        }
        val currentFileHeader = String(headerByte, Charsets.UTF_8)
        fileVersion = when (currentFileHeader) {
            "Kingdee Shrek backup v1" -> 1
            BackupConstant.backupFileHeader_v2 -> 2
            BackupConstant.backupFileHeader_v3 -> 3
            BackupConstant.backupFileHeader_v4 -> 4
            BackupConstant.backupFileHeader_v5 -> 5
            else -> {
                // A header with the known prefix but an unrecognised version raises a separate
                // error from a header that does not match at all.
                if (currentFileHeader.startsWith("Kingdee Shrek backup v"))
                    throw Res.getRuntimeException(Res.CubeRecoveryException_8)
                throw Res.getRuntimeException(Res.CubeRecoveryException_2)
            }
        }
    }

    private fun readRecoveryList(): ArrayList<IRecoveryItem> {
        // Layout: an int count, then for each item one ordinal byte followed by that item's own
        // data.
        val fileCount = inputStream.readInt()
        val fileList = arrayListOf<IRecoveryItem>()

        val keysRecoveryMap = hashMapOf<String, KeysRecoveryV5>()
        var keyReader: KeysRecoveryV5? = null
        repeat(fileCount) {
            val ordinal = inputStream.read()
            when (ordinal) {
                0, 2, 3 -> {
                    fileList += FileRecovery(inputStream, cubePath, fileVersion)
                }
                1 -> {
                    require(fileVersion == 5)

                    val v5Recovery = KeyFileRecovery(inputStream, fileVersion)
                    val startIds = v5Recovery.partitionName
                    // Key files with an empty partition name share one lazily created reader,
                    // while named partitions get one reader each, so every group appears once in
                    // fileList at its first occurrence.
                    if (startIds.isEmpty()) {
                        keyReader = keyReader ?: KeysRecoveryV5(startIds, context).also {
                            fileList += it
                        }
                        keyReader!!.addDimensionFile(v5Recovery)
                    } else {
                        keysRecoveryMap.getOrPut(startIds) {
                            KeysRecoveryV5(startIds, context).also {
                                fileList += it
                            }
                        }.addDimensionFile(v5Recovery)
                    }
                }
                else -> throw Res.getRuntimeException(Res.CubeRecoveryException_3, ordinal)
            }
        }

        return fileList
    }

    private fun createDecoder(): Decoder {
        val decoder = Decoder()

        // An LZMA stream begins with 5 property bytes that configure the decoder.
        val propertiesSize = 5
        val properties = ByteArray(propertiesSize)
        if (inputStream.readByteArray(properties, 0, properties.size) != propertiesSize)
            throw RuntimeException(Res.CubeRecoveryException_4)
        if (!decoder.SetDecoderProperties(properties))
            throw RuntimeException(Res.CubeRecoveryException_5)

        return decoder
    }

    private fun renameCube() {
        // Writes the requested name into the restored metadata, which may hold a different name.
        if (cubeName.isNotEmpty()) {
            IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
                it.cubeBuilder.name = cubeName
                it.save()
            }
        }
    }

    private fun updateOlapMetadata() {
        val propertyMap = hashMapOf<String, String>()
        val metaDatabase = IMetadataDatabase.readFrom(cubePath)
        metaDatabase.createWriterContext().use {
            // Copies the properties by name; a repeated name keeps its last value.
            it.cubeBuilder.properties.forEach {
                propertyMap[it.name] = it.value
            }
        }
        olapWorkspace.lockManager.enterWrite {
            val build = OlapMetadataBuilder.readFrom(rootPath)
            // Raises maxId to at least the new id, for example maxId 7 and cubeId 9 give 9.
            build.maxId = maxOf(build.maxId, cubeId)
            // Only a positive id not already in the list is added and saved; otherwise nothing is
            // saved and an exception is thrown.
            if (cubeId > 0 && build.cubes.firstOrNull { it.id == cubeId } == null) {
                val entry = CubeEntry(cubeId, cubeName, propertyMap)
                build.cubes.add(entry)
                build.save()
            } else {
                throw IllegalArgumentException("recovery $cubeName error,cubeId[$cubeId] is exist")
            }
        }

        // Notifies the workspace only after the new entry has been saved.
        olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
    }
}

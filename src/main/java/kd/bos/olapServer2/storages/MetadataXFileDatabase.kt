/*
 * Manages cube metadata stored as three X-file storage files in one folder, covering opening with
 * a version check, creating, saving and upgrading. Every write path calls
 * updateCurrentMetadataVersion, so the files record the lowest server version that can read them.
 * open refuses files that require a newer version than the running server. Upgrading builds a full
 * copy in a temporary folder: first the version file, then metadata through a repair callback and
 * data through CubeSwitcher. Only after that are the files moved over the original folder.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataVersionBuilder
import kd.bos.olapServer2.metadata.ReBuilderFolder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.storages.writers.CubeSwitcher
import kd.bos.olapServer2.storages.writers.CubeWriteAdapter
import kd.bos.olapServer2.tools.CubeFactoryCreator
import kd.bos.olapServer2.tools.Res

class MetadataXFileDatabase(
    path: String
) : MetadataDatabase(path) {

    override fun open(isReadonly: Boolean): XObjectStorage {
        // 读取元数据需要的最低版本号
        val storage = XFileStorage(this.path, isReadonly)
        // An empty stored version means no minimum was recorded, so the comparison below is
        // skipped.
        val minVersion = storage.metadataVersion
        // Falls back to version 7.1 when the running server reports no version of its own.
        val currentVersion = Version.currentVersion ?: Version(7, 1)
        if (!minVersion.isEmpty && minVersion > currentVersion) {
            // The storage is closed before throwing, so a rejected file is not left open by this
            // call.
            storage.close()
            throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentVersion, minVersion)
        }
        return storage
    }

    override fun existDatabase(): Boolean {
        // Only the entries file is checked; the buckets and heap files are not looked at.
        val dataE2 = Paths.get(path, CubeEntriesFileName).toFile()
        return dataE2.exists()
    }

    override fun upgradeDatabase() {
        val cubeFile = fileSafeConstructor(this.path)
        // ReBuilderFolder is given the parent folder and the database folder's name, and its temp
        // path receives the rebuilt copy.
        ReBuilderFolder(cubeFile.parentFile.absolutePath, cubeFile.name).use { builder ->
            val tempPath = builder.createTempPath()

            val metadataVersionFile = Paths.get(tempPath, "cube.json").toFile()
            MetadataVersionBuilder().apply {
                this.save(metadataVersionFile)
            }

            // The lambda runs inside switchMetadata after the copy into the temp folder has begun.
            // It reopens that folder as writable storage to repair the copied cube and raise its
            // recorded version.
            upgradeStorageStructure(tempPath) {
                XFileStorage(tempPath, false).use { storage ->
                    this.getCubeBuilderFromDB(storage).apply {
                        this.repair()
                        // The session attached to the builder's x is saved explicitly, since
                        // repair alone does not persist the changes.
                        this.x.session!!.save()
                    }
                    // 更新元数据最低兼容版本号
                    updateCurrentMetadataVersion(storage)
                }
            }

            // 升级成功后, 再将文件覆盖到原目录
            builder.moveFiles()
        }
    }

    private fun upgradeStorageStructure(targetPath: String, metadataUpdateBlock: () -> Unit) {
        CubeFactoryCreator.create().let { factory ->
            factory.openCubeReadAdapter(this.path).use { read ->
                CubeWriteAdapter(targetPath).use { write ->
                    CubeSwitcher().use { switcher ->
                        switcher.switchMetadata(read, write, metadataUpdateBlock)
                        // Data is switched only after metadata, so the repair block has already
                        // run when data is copied.
                        switcher.switchData(read, write)
                    }
                }
            }
        }
    }

    override fun createDatabaseCore(existCubeBuilder: CubeBuilder?) {
        try {
            // With a null builder nothing is written and no files are deleted.
            if (existCubeBuilder != null) {
                XFileStorage(this.path, false).use {
                    XObjectSession(it).apply {
                        this.addObjectOnCreate(existCubeBuilder.x)
                    }.save()

                    updateCurrentMetadataVersion(it)
                }
            }
        } catch (ex: Exception) {
            // Create database writes into all of these files,
            // so if an exception occurs assume all of them are broken
            Paths.get(path, CubeEntriesFileName).toFile().delete()
            Paths.get(path, CubeBucketsFileName).toFile().delete()
            Paths.get(path, CubeHeapFileName).toFile().delete()
            // The original exception is rethrown after the files are deleted, so callers still see
            // the failure.
            throw ex
        }
    }

    override fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        // 更新最低兼容版本号
        storage as XFileStorage
        updateCurrentMetadataVersion(storage)
        // The version is raised before the base class handles the save.
        super.onSaved(ctx, builder, storage)
    }

    override fun getFileNames(): Array<String> {
        return arrayOf(CubeBucketsFileName, CubeEntriesFileName, CubeHeapFileName)
    }

    companion object {

        /**
         * Only ever raises the stored version. For example, a file at 7.2 with cubes requiring 7.3
         * becomes 7.3, while a file at 7.4 stays 7.4.
         */
        internal fun updateCurrentMetadataVersion(storage: XFileStorage) {
            val fVersion = storage.metadataVersion
            val cVersion = Cube.metadataRequireServerMinVersion
            if (cVersion > fVersion) {
                storage.metadataVersion = cVersion
            }
        }

        /**
         * These are the names getFileNames returns and createDatabaseCore deletes on failure.
         */
        const val CubeEntriesFileName = "cube.metaE2"
        const val CubeBucketsFileName = "cube.metaB2"
        const val CubeHeapFileName = "cube.metaH2"
    }
}

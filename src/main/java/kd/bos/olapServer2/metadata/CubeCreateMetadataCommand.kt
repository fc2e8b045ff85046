/*
 * Creates a cube as a metadata command. It checks the command type, action and name, then works
 * while holding the lock for that cube name. First it rejects a cube id that is already
 * registered. Next it writes the cube's own metadata database with the given properties. Last,
 * under the workspace write lock, it re-reads the project metadata, checks the id again, registers
 * the new entry, saves and notifies the workspace. The command always returns null.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator

class CubeCreateMetadataCommand(
        private val metadataCmdInfo: MetadataCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val commandContext: CommandContext,
        private val cubeId: Int
) {

    fun execute(): CellSet? {
        // Only a create command for a cube is accepted; anything else fails require with
        // IllegalArgumentException.
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        require(metadataCmdInfo.action == CommandTypes.create)

        // The name is validated before it is used to build the metadata database path.
        StringValidator.validate(metadataCmdInfo.name)
        val cubeName = metadataCmdInfo.name


        createCube(cubeName = cubeName)


        return null
    }


    private fun createCube(cubeName: String) {
        // The per-name lock is held through the whole creation, so two creations of the same name
        // run one after the other.
        olapWorkspace.lockManager.lock(cubeName).use {
            val rootPath = olapWorkspace.rootPath
            val metadataDbPath = Paths.get(rootPath, cubeName).toString()

            olapWorkspace.lockManager.enterWrite {
                // Early check before any files are written; a cubeId of 0 or less skips it.
                if (cubeId > 0 && OlapMetadataBuilder.readFrom(rootPath).cubes.any { it.id == cubeId }) {
                    throw IllegalArgumentException("create $cubeName error,cubeId[${cubeId}] is exist")
                }
            }

            //create cube metadata db
            var propertyMap = HashMap<String, String>()
            IMetadataDatabase.readFrom(metadataDbPath).use {
                it.createWriterContext().use {
                    val cubeBuilder = it.cubeBuilder
                    cubeBuilder.name = cubeName
                    val properties = cubeBuilder.properties
                    for (entry in metadataCmdInfo.properties.entries) {
                        properties.set(entry.key, entry.value)
                    }
                    it.save()
                    // Properties are copied only after save, so the project entry records what the
                    // builder holds.
                    for (it1 in properties) {
                        propertyMap.put(it1.name, it1.value)
                    }
                }
            }


            olapWorkspace.lockManager.enterWrite {
                //利用锁保证其他部分的更新和创建不会同时更新project metadata
                val builder = OlapMetadataBuilder.readFrom(rootPath)
                // For example, maxId 5 with cubeId 9 becomes 9, while cubeId 0 leaves it at 5.
                builder.maxId = maxOf(builder.maxId, cubeId) //如果当前的最大ID小于请求的cubeId，那么更新最大ID 为 cubeId

                //cubeId 为0时,不按cubeId 管理
                val isNew = if (cubeId > 0) {
                    builder.cubes.firstOrNull { it.id == cubeId } == null
                } else {
                    true
                }

                if (!isNew) {
                    //create前cube 已存在(这里只校验id)
                    throw IllegalArgumentException("create $cubeName error,cubeId[${cubeId}] is exist")
                }
                builder.cubes.add(CubeEntry(cubeId, cubeName, propertyMap))
                builder.save()
                // The workspace is told about the new cube only after the project metadata has
                // been saved.
                olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
            }
        }
    }

}

/*
 * Applies alter, drop and repair commands to a single cube, using the cube's own metadata name as
 * the target. Alter saves the merged properties in the cube's metadata storage, then mirrors the
 * full property set into the workspace-level metadata under its write lock and reloads both. Drop
 * removes the cube from workspace metadata under that lock before deleting its directory. Repair
 * hands off to one of two rebuilders, chosen by the command's "ClearAll" property.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class CubeMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        StringValidator.validate(metadataCmdInfo.name)

        // The target comes from the loaded cube metadata, not from the command's name, which is
        // only validated above.
        val cubeName = cubeWorkspace.metadata.name
        when (metadataCmdInfo.action) {
            CommandTypes.alter -> {
                alterCube(cubeName)
            }

            CommandTypes.drop -> {
                dropCube(cubeName)
            }

            CommandTypes.repair -> {
                repairCube(cubeName)
            }

            else -> {
                // Any other action fails here, so a successful call always returns null.
                throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
            }
        }

        return null
    }

    private fun alterCube(cubeName: String) {
        val propertyMap = HashMap<String, String>()
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->

            val properties = ctx.cubeBuilder.properties
            @Suppress("UNCHECKED_CAST")
            val commandProperties = metadataCmdInfo.properties as Map<String, String>
            for (entry in commandProperties.entries) {
                @Suppress("UNCHECKED_CAST")
                val key = entry.key
                @Suppress("UNCHECKED_CAST")
                val value = entry.value
                // Adds new keys and overwrites existing ones, while properties the command omits
                // stay unchanged.
                properties[key] = value
            }

            ctx.save()
            // Copies every property after saving, not just the changed ones, so the
            // workspace-level copy matches the cube's full set.
            for (it in properties) {
                propertyMap[it.name] = it.value
            }
        }

        // Runs only after the cube-level context has saved and closed.
        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.updateProperties(cubeName, propertyMap)
            builder.save()
        }

        cubeWorkspace.onMetadataUpdated()
        olapWorkspace.reloadOlapMetadata()
    }

    private fun dropCube(cubeName: String) {

        val realCubeName = cubeWorkspace.metadata.name
        val equals = cubeName.equals(realCubeName, ignoreCase = true)
        require(equals)

        // With the flag set, a cube holding even one row is refused before any metadata changes.
        if (metadataCmdInfo.preventDropCubeWhenRowExists && cubeWorkspace.rowCount > 0) {
            throw Res.getRuntimeException(Res.CubeMetadataCommandException_1, realCubeName)
        }

        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.remove(realCubeName)
            builder.save()
            olapWorkspace.updateMetadata(CommandTypes.drop, realCubeName)
        }

        // The directory is deleted after the lock is released and the metadata no longer lists the
        // cube.
        FileTools.deleteDir(fileSafeConstructor(Paths.get(olapWorkspace.rootPath, realCubeName).toString()))
    }

    private fun repairCube(cubeName: String) {
        // An empty cube returns before the name check and does nothing.
        if (cubeWorkspace.rowCount == 0L) {
            return
        }

        val realCubeName = cubeWorkspace.metadata.name
        val equals = cubeName.equals(realCubeName, ignoreCase = true)
        require(equals)

        val clearAll = metadataCmdInfo.properties["ClearAll"]
        // Only the exact lowercase string "true" picks the delete-all rebuilder; a missing key or
        // "TRUE" takes the dynamic path.
        if (clearAll == "true") {
            DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace).use { reBuilder ->
                reBuilder.rebuild()
            }
        }
        else {
            DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo.properties)
                .use { reBuilder ->
                    reBuilder.rebuild()
                }
        }
    }
}

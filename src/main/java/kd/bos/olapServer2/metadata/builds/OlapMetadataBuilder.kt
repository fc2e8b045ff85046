/*
 * Holds the cube list read from index.json under a root path as CubeEntry items, with a maxId that
 * only grows. readFrom picks the subclass from the JSON "type" property, defaulting to the old
 * format, and injects the root path. Any Old, V2 or V3 result is upgraded to V4, which rewrites
 * index.json; a missing file gives an empty V4. Name lookups ignore case, and build copies the
 * entries into an OlapMetadata.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

/**
 * Cube列表的元数据.
 *
 * index.json
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = OlapMetadataBuilderOld::class)
/**
 * These names are the values the "type" property in index.json may hold.
 */
@JsonSubTypes(
    JsonSubTypes.Type(value = OlapMetadataBuilderOld::class, name = "olap_metadata_old"),
    JsonSubTypes.Type(value = OlapMetadataBuilderV2::class, name = "olap_metadata.v2"),
    JsonSubTypes.Type(value = OlapMetadataBuilderV3::class, name = "olap_metadata.v3"),
    JsonSubTypes.Type(value = OlapMetadataBuilderV4::class, name = "olap_metadata.v4")
)
abstract class OlapMetadataBuilder
/**
 * The path comes from the injected "path" value rather than from the JSON content.
 */
constructor(
    @param:JacksonInject("path")
    private val path: String) {

    companion object {
        fun readFrom(rootPath: String): OlapMetadataBuilder {
            val directoryFileNames = Paths.get(rootPath, "index.json").toString()
            return if (FileTools.isExist(directoryFileNames)) {
                JsonHelper.mapper
                    .reader(OlapMetadataBuilder::class.java)
                    .with(InjectableValues.Std().addValue("path", rootPath))
                    .readValue<OlapMetadataBuilder>(fileSafeConstructor(directoryFileNames))
                    .let {
                        if (it is OlapMetadataBuilderOld
                            || it is OlapMetadataBuilderV2
                            || it is OlapMetadataBuilderV3) {
                            // Upgrading saves a V4 index.json, so the file on disk is in V4 form
                            // after the first read.
                            it.upgrade()
                        } else {
                            it
                        }
                    }
            } else {
                // Nothing is written to disk until save is called.
                OlapMetadataBuilderV4(rootPath)
            }
        }
    }

    abstract val cubes: MutableList<CubeEntry>

    @JsonProperty("maxId")
    var maxId = 0
        set(value) {
            // Only raises the value: with maxId 5, assigning 3 leaves 5, and assigning 7 gives 7.
            if (value > field) {
                field = value
            }
        }

    fun tryGetCubeEntry(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else cubes[index]
    }

    fun remove(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else cubes.removeAt(index)
    }

    private fun indexOf(name: String): Int {
        // Ignores case, so "Sales" and "sales" find the same first match.
        return cubes.indexOfFirst { name.equals(it.name, true) }
    }

    // The name must exist: an unknown name gives index -1, and cubes[-1] throws.
    fun updateProperties(name: String, propertyMap: HashMap<String, String>) {
        val index = indexOf(name)
        val cubeEntry = cubes[index]
        // The entry is replaced rather than edited; id and name are kept and only the properties
        // change.
        val newCubeEntry = CubeEntry(
            cubeEntry.id,
            cubeEntry.name,
            propertyMap)

        cubes[index] = newCubeEntry
    }

    fun build(): OlapMetadata {
        return OlapMetadata(
            cubes.toTypedArray(),
            maxId)
    }

    open fun upgrade(): OlapMetadataBuilder {
        val builder = OlapMetadataBuilderV4(path)
        // Each cube's properties are read from its own metadata database under path/<cube name>.
        cubes.forEach {
            val propertyMap = HashMap<String, String>()
            val cubeDir = Paths.get(path, it.name).toFile()
            // A cube without a directory keeps an empty property map.
            if (cubeDir.exists()) {
                try {
                    IMetadataDatabase.readFrom(cubeDir.absolutePath)
                        .createWriterContext().use { it0 ->
                            it0.cubeBuilder.properties.forEach {cb_prop ->
                                propertyMap[cb_prop.name] = cb_prop.value
                            }
                        }
                } catch (ex: Exception) {
                    // A cube that fails to read is still carried over, with whatever properties
                    // were read before the failure.
                    println("${it.name} upgrade failed：")
                    ex.printStackTrace()
                }
            }

            builder.cubes.add(CubeEntry(it.id, it.name, propertyMap))
        }

        // 如果数组为空就配0
        val entry = cubes.maxByOrNull{ it.id }
        // Takes the largest old id, so ids 1, 4, 2 give maxId 4.
        builder.maxId = entry?.id ?: 0

        // Saving here runs V4's maxId check and writes the upgraded index.json.
        builder.save()

        return builder
    }

    abstract fun save()
}

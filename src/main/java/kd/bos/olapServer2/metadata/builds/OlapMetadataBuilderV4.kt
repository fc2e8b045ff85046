/*
 * Holds the current index.json format, whose cubes map straight onto CubeEntry objects. upgrade
 * returns this same object, and save is the only place here that writes index.json.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

class OlapMetadataBuilderV4
@JsonCreator
constructor(
    @param:JacksonInject("path")
    private val path: String) : OlapMetadataBuilder(path) {

    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun upgrade(): OlapMetadataBuilder {
        return this
    }

    override fun save() {
        // With 3 cubes, maxId 2 fails this check while maxId 3 or more passes.
        if (maxId < cubes.size) {
            throw IllegalArgumentException(
                "save error," +
                        "maxId[${maxId}] must equal or more than cubeSize[${cubes.size}].")
        }

        val saveFile = fileSafeConstructor(Paths.get(path, "index.json").toString())
        // Creates the root directory first, so a fresh root from readFrom can be saved.
        FileTools.autoMakeDir(path)
        // Serializing this object writes its "type" name from the base class annotations, so the
        // next readFrom picks V4.
        JsonHelper.mapper.writeValue(saveFile, this)
    }
}

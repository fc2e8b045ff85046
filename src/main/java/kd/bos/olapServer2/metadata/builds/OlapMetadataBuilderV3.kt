/*
 * Reads the V3 index.json layout, whose "cubes" array maps straight onto CubeEntry objects. It is
 * upgraded to V4 on load and refuses to save.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.NotSupportedException

class OlapMetadataBuilderV3
@JsonCreator
constructor(
    @param:JacksonInject("path")
    private val path: String) : OlapMetadataBuilder(path) {

    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderV3 not support save method.")
    }
}

/*
 * Reads the V2 index.json layout, whose "cubes" array maps straight onto CubeEntry objects. It
 * exists only to be upgraded to V4, and save always throws.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.NotSupportedException

open class OlapMetadataBuilderV2
@JsonCreator
constructor(
    @param:JacksonInject("path")
    private val path: String) : OlapMetadataBuilder(path) {

    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderV2 not support save method.")
    }
}

/*
 * Reads the oldest index.json layout, where "cubes" is a plain list of names. It serves only as a
 * source for upgrade and refuses to save.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.common.NotSupportedException

/**
 * 旧的元数据.
 */
open class OlapMetadataBuilderOld
@JsonCreator
constructor(
    @param:JacksonInject("path")
    private val path: String) : OlapMetadataBuilder(path) {

    override val cubes: MutableList<CubeEntry> = ArrayList()

    @JsonSetter("cubes")
    fun setCubesForJson(value: ArrayList<String>) {
        // Ids follow list position starting at 1, so ["a","b"] gives a→1 and b→2, and upgrade's
        // maxId equals the cube count.
        value.forEachIndexed { index, item ->
            this.cubes.add(CubeEntry(index + 1, item))
        }
    }

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderOld not support save method.")
    }
}

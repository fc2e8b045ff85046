/*
 * Serializes itself to JSON, recording the minimum server version that cube metadata requires.
 */
package kd.bos.olapServer2.metadata

import java.io.File

import kd.bos.olapServer2.tools.JsonHelper

class MetadataVersionBuilder() {
    val metadataVersion = Cube.metadataRequireServerMinVersion.toString()
    fun save(file: File) {
        JsonHelper.mapper.writeValue(file, this)
    }

}

/*
 * Wraps the cube entries and keeps an id-to-name map of them, validating each name as the map is
 * built.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.tools.StringValidator

class CubeEntryCollection(cubeEntries: Array<CubeEntry>) : ArrayMetadataCollection<CubeEntry>(cubeEntries) {

    /**
     * If two entries share an id, the later name wins.
     */
    private val idToNameMap = HashMap<Int, String>()

    init {
        for (item in cubeEntries) {
            StringValidator.validate(item.name)
            idToNameMap[item.id] = item.name
        }
    }

    fun getCubeNameById(id: Int): String {
        // Throws a RuntimeException for an unknown id, while tryGetCubeNameById returns null.
        return idToNameMap[id] ?: throw RuntimeException("TODO:找不到id=${id}对应的cube")
    }

    fun tryGetCubeNameById(id: Int): String? {
        return idToNameMap[id]
    }

}

/*
 * Keeps the set of disabled cube ids in a copy-on-write set, so it can be read while ids are added
 * or removed.
 */
package kd.bos.olapServer2.replication

import java.util.concurrent.CopyOnWriteArraySet

class DisableCubeManager {
    private val disableCubes = CopyOnWriteArraySet<Int>()

    fun disableCube(cubeId: Int) {
        disableCubes.add(cubeId)
    }

    fun enableCube(cubeId: Int) {
        disableCubes.remove(cubeId)
    }

    fun isDisable(cubeId: Int): Boolean {
        // Id 0 in the set disables every cube, and id -1 always counts as disabled.
        return (cubeId in disableCubes) or (0 in disableCubes) or (cubeId == -1)
    }
}

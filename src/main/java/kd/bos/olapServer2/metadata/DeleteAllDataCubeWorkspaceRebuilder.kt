/*
 * Rebuilder that applies the new metadata but copies no rows into the rebuilt cube.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

internal class DeleteAllDataCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun writeToTarget(cube: Cube) {
    }
}

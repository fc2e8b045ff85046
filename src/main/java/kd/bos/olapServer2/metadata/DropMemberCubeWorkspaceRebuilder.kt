/*
 * Rebuilds a cube workspace after members are dropped from one dimension. The named members are
 * removed from that dimension's builder, and so are members already flagged as deleted. Fixed
 * numbers are then renumbered, and the dropped names are deleted from member expressions.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.metadata.builds.CubeBuilder

import java.util.HashSet

internal class DropMemberCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace, private val dimension: Dimension, private val dropMemberNames: HashSet<String>) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    override fun reBuildMetadata(builder: CubeBuilder) {
        val dimBuilder = builder.dimensions[dimension.name]
        for (dm in dropMemberNames) {
            dimBuilder.members.remove(dm)
        }
        dimBuilder.members.removeIf { it.isDeleted }
        dimBuilder.members.resetFixedNumber()
        MemberMetadataCommand.deleteFactorInExp(dimBuilder, dropMemberNames)
    }
}

/*
 * Rebuilds a cube's metadata so its partitioning matches the given dimension list. It purges
 * deleted members of those dimensions and renumbers them before dimension positions are
 * recomputed.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

internal class RepairPartitionCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace, private val partitionDimensions: List<String>) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    override fun reBuildMetadata(builder: CubeBuilder) {
        for (dimensionName in partitionDimensions) {
            val members = builder.dimensions[dimensionName].members
            members.removeIf { m -> m.isDeleted }
            members.resetFixedNumber()
        }

        // An empty list clears partitioning, so resetPosition then receives null.
        builder.partition = if (partitionDimensions.isEmpty()) null else DimensionPartitionBuilder().apply {
            dimensions = partitionDimensions.toTypedArray()
        }

        builder.dimensions.resetPosition(builder.partition)
    }
}

/*
 * Runs a partition metadata command; only the repair action is handled, and it re-partitions the
 * workspace's cube on the requested dimensions. partitionCube validates the request against the
 * cube and returns early when nothing would change. Otherwise it hands the dimension names, in
 * request order, to RepairPartitionCubeWorkspaceRebuilder, which use closes after rebuild. A
 * successful execute returns null.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class PartitionMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace) {
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Partition)
        when (metadataCmdInfo.action) {
            CommandTypes.repair -> partitionCube()
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        return null
    }

    private fun partitionCube() {
        val cube = cubeWorkspace.metadata
        // The command must name this workspace's cube as its owner.
        if (metadataCmdInfo.ownerUniqueName != cube.name) {
            throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
        }
        val partitionSet = HashSet<String>()
        val partitionList = ArrayList<String>()
        for (elem in metadataCmdInfo.items) {
            val dimension = cube.dimensions.tryGet(elem.name)
            // Each item must name an existing dimension, and a dimension named twice is rejected;
            // partitionSet detects repeats, while partitionList keeps request order.
            if (dimension != null && !partitionSet.contains(dimension.name)) {
                partitionSet.add(dimension.name)
                partitionList.add(dimension.name)
            } else {
                throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
            }
        }
        // Partitioning on every dimension of the cube is rejected.
        if (partitionList.size == cube.dimensions.count) {
            throw Res.getRuntimeException(Res.PartitionMetadataCommand_2, metadataCmdInfo)
        }
        // A cube without partitioning counts as having zero partition dimensions, so an empty
        // request then changes nothing.
        val curPartitionCount = if (cube.enabledPartition) cube.partition.partitionDimensions.count else 0
        if (partitionSet.size == curPartitionCount) {
            if (curPartitionCount == 0) {
                return
            }
            // Nothing to rebuild when the requested dimensions equal the current partition dimensions
            var isRepeat = true
            // Order is ignored here, so the current dimensions requested in a different order also
            // return early.
            cube.partition.partitionDimensions.forEach {
                if (!partitionSet.contains(it.name)) isRepeat = false
            }
            if (isRepeat) {
                return
            }
        }
        RepairPartitionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, partitionList).use { builder ->
            builder.rebuild()
        }
    }
}

/*
 * Implements the getPartition function, which reports the names of the current cube's partition
 * dimensions as one comma-separated string under the key "partition". A cube with partitioning
 * disabled yields an empty result bag. Calling it without a cube workspace throws.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class PartitionFunctionExecutor : IFunctionExecutor {

    override val name: String
        get() = "getPartition"

    override val description: String
        get() = Res.PartitionFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        if (cubeWorkspace === null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        }

        val result = PropertyBag()
        val cube = cubeWorkspace.metadata
        if (cube.enabledPartition) {
            val dims = cubeWorkspace.metadata.partition.partitionDimensions
            val count = dims.count
            val dimensions = arrayOfNulls<String>(count)
            // Indices 0 to count-1 fill every slot, so no null reaches the joined text. For
            // dimensions named Year and Entity the value becomes "Year,Entity". With zero
            // dimensions the value is an empty string.
            for (i in 0..count - 1) {
                dimensions[i] = dims[i].name
            }
            result["partition"] = dimensions.joinToString(",")
        }

        return result
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false).addResult(
                FunctionInfo.ResultItem("partition", null, "string")
        )
}

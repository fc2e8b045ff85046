/*
 * Sums storage figures across every partition of one cube: split segment count, total row count,
 * an estimate of unsplit segments and a ratio of split segments to rows. Each partition's resource
 * pool is read once, and its figures are added into three running long totals. These totals are
 * formatted as strings only after the loop. A cube workspace is required.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeZipInfoFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getCubeZipInfo"
    override val description: String
        get() = Res.CubeZipInfoFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        var unZipSegmentCount = 0L
        var retainedSegmentCount = 0L
        var rowCount = 0L
        // With no partitions every total stays 0, and the ratio falls back to "0%".
        for (workspace in cubeWorkspace.partitionWorkspaces) {
            workspace.apply {
                val curRetainSegmentCount = resourcePool.splitCount
                val curRowCount = resourcePool.rowCount
                retainedSegmentCount += curRetainSegmentCount
                rowCount += curRowCount
                // rows not held in split segments, counted in segments of 65536 rows
                unZipSegmentCount += (curRowCount - curRetainSegmentCount) / 65536
            }
        }

        properties["SplitCount"] = retainedSegmentCount.toString()
        properties["RowCount"] = rowCount.toString()
        // This is the sum of per-partition quotients, each truncated. For example, 200000 rows
        // with splitCount 3000 adds 197000 / 65536 = 3. Remainders from different partitions are
        // never pooled.
        properties["UnZipSegmentCount"] = unZipSegmentCount.toString()
        // This is an integer percentage, truncated toward zero: 3000 * 100 / 200000 = 1 gives
        // "1%". The zero-row check avoids division by zero.
        properties["CompressionRatio"] = ((if (rowCount == 0L) 0L else retainedSegmentCount * 100 / rowCount)
                .toString() + '%')
        return properties
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem("SplitCount",
                                                   Res.CubeZipInfoFunctionExecutorResult_1,
                                                   "string"))
                .addResult(FunctionInfo.ResultItem("RowCount",
                                                   Res.CubeZipInfoFunctionExecutorResult_2,
                                                   "string"))
                .addResult(FunctionInfo.ResultItem("UnZipSegmentCount",
                                                   Res.CubeZipInfoFunctionExecutorResult_3,
                                                   "string"))
                .addResult(FunctionInfo.ResultItem("CompressionRatio",
                                                   Res.CubeZipInfoFunctionExecutorResult_4,
                                                   "string"))
}

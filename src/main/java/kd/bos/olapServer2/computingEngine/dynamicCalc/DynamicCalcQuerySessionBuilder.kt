/*
 * Picks the session that runs a query, using a dynamic-calculation session only when the expanded
 * filter actually contains dynamic-calc members and the workspace's plain session otherwise.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace

internal object DynamicCalcQuerySessionBuilder {

        fun createQuerySession(cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool,
                               query: Query, isParallel: Boolean, isSimpleFilter: Boolean): IQuerySession {
            // If the global switch is off or the query excludes dynamic results, the filter stays
            // null and is never expanded.
            val filter = if (dynamicCalcEnabled && !query.excludeDynamicCalcResult)
                ExpandedDimensionFilter(cubeWorkspace.metadata, query.filter,
                        query.includeDynamicMemberWhenNullFilter)
            else null

            // A null filter makes this test false, so such queries take the plain session.
            return if (filter?.containDynamicCalc == true)
                DynamicCalcSession(cubeWorkspace, resourcePool, query, filter, isParallel, isSimpleFilter)
            else
                cubeWorkspace.createQuerySession(query, isParallel)
        }
}

/*
 * Turns each source row into aggregation results and appends them to the workspace's shared result
 * list. For each row from createSource, the mapper's iterator builder yields targets for the row
 * key. Each target's operator passes the value through for PLUS, negates it for SUBTRACT, and
 * throws for any other operator. Non-default values whose source key passes validFilter are
 * written with a copy of that key. Afterwards the writer is flushed and the count is added to the
 * context, and any exception is rethrown as a runtime exception naming the unit.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.tools.Res

internal class AggMultiDimensionComputingTaskV2(
    private val computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace,
    filter: DimensionFilterCollection,
    unit: MultiDimensionAggComputingUnit,
    mainMeasure: Measure) : AggMultiDimensionComputingTask(cubeWorkspace, filter, unit, mainMeasure) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val (queryReader, source) = createSource()
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                var factorCount: Long = 0
                val continueToken = CancellableToken.continueToken
                // Never reassigned, so every result written here carries -2.
                var targetKeyIndexAtMainCube: Long = -2
                // On cancellation the loop just ends, and the count and flush below still run.
                while (source.next() && continueToken.canContinue()) {
                    val currentRow = source.current
                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        // Counts every target visited, including those filtered out below.
                        factorCount++
                        val measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(currentRow.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(currentRow.value)
                            else -> throw NotSupportedException("not support ${targetItr.operator}")
                        }

                        if (DragonEngine.isDefaultValue(measureValue).not() && validFilter.match(currentRow.key)) {
                            // The key array is cloned so the stored result keeps its own copy
                            // rather than the current row's array.
                            val currentRowKey = SimpleRowKey(cube, currentRow.key.array.clone())
                            val aggResult = AggResult(measureValue, currentRowKey, targetKeyIndexAtMainCube)
                            tempCubeWriter.add(aggResult)
                        }
                    }
                }
                // The total is kept locally and added to the shared counter once per run.
                ctx.factorCount.addAndGet(factorCount)
                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, unit, ex.message)
        }
    }
}

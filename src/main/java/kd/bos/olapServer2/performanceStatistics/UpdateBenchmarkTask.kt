/*
 * Measures cube write throughput by upserting up to updateCount generated rows through one
 * workspace writer. getSequenceBuilder maps each cube dimension, by its name, to a fixed, range or
 * derived value rule. DimGroupDataItr walks the resulting combinations. Each step writes the first
 * measure's value under the current key. The writer is forced in a finally block, so rows are
 * flushed even when the loop ends by cancellation or by an exception.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.storages.SimpleRowKey

class UpdateBenchmarkTask(name: String, ctx: BenchmarkContext, private val updateCount : Long) : BenchmarkTask(name, ctx){

    private val provider = ctx.dataProvaider

    private val cubeWorkspace = provider.cubeWorkspace

    private val cube = provider.cube

    override fun getStatisticCount(): Long {
        return updateCount
    }

    override fun execute() {
        val dimArray = cube.dimensions.toList().toTypedArray()
        val measures = Array(1) { cube.measures[0]  }
        var count = 0
        // One slot per dimension. Each slot starts at -1 before the builder assigns its rule.
        val intArray = IntArray(cube.dimensions.count) { -1 }
        val sequenceBuilder = getSequenceBuilder(intArray)
        val itr = DimGroupDataItr(dimArray, measures, sequenceBuilder, 39)
        cubeWorkspace.createWriter().use { writer ->

            try {
                // Key and value are built once and reused for every row; only mainMeasureValue is
                // reassigned inside the loop.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val continueToken = CancellableToken.continueToken
                // itr.next() is evaluated before the count check, so the iterator advances once
                // more after the last write. The loop also stops on cancellation or when the
                // combinations run out.
                while (itr.next() && count < updateCount && continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    count++
                }
            } finally {
                // Runs on every exit from the try, so rows already added are forced even after a
                // failure.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
            }
        }
    }

    private fun getSequenceBuilder(intArray: IntArray) : IntArraySequenceBuilder{
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        // Any dimension name not listed throws a RuntimeException carrying that name, so the cube
        // may contain only these dimensions.
        for ((index, dim) in cube.dimensions.withIndex()) {
            when (dim.name) {
                "Entity" -> sequenceBuilder.setRangeValue(index, 0, 999)
                "Currency" -> sequenceBuilder.setFixedValue(index, 0)
                "MultiGAAP" -> sequenceBuilder.setFixedValue(index, 0)
                "Account" -> sequenceBuilder.setRangeValue(index, 0, 4999)
                "InternalCompany" -> sequenceBuilder.setMapValue(1, index, 3) { entity, values ->
                    for (i in 0 until 3) {
                        // Each source value yields three consecutive codes; for example, source 2
                        // gives 6, 7 and 8.
                        values[i] = entity * 3 + i
                    }
                }
                "Year" -> sequenceBuilder.setFixedValue(index, 0)
                "Period" -> sequenceBuilder.setFixedValue(index, 0)
                "Version" -> sequenceBuilder.setFixedValue(index, 0)
                "DataSort" -> sequenceBuilder.setFixedValue(index, 0)
                "Process" -> sequenceBuilder.setMapValue(0, index, 1) { account, values ->
                    values[0] = account % 4
                }
                "Scenario" -> sequenceBuilder.setRangeValue(index, 0, 1)
                "ChangeType" -> sequenceBuilder.setFixedValue(index, 0)
                "AuditTrail" -> sequenceBuilder.setFixedValue(index, 0)
                else -> throw RuntimeException(dim.name)
            }
        }

        return sequenceBuilder.reverse()
    }

}

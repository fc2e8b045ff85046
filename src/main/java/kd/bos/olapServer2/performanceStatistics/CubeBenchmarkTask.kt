/*
 * A benchmark task that writes up to dataCount generated rows into the context cube through a cube
 * workspace writer. getReverseSequenceBuilder sets one index-generation rule per dimension by
 * name. DimGroupDataItr then walks the generated index combinations, and each combination becomes
 * a row key holding the first measure's value. The writer is forced in a finally block, so data
 * written before a failure or an early stop still gets flushed.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.SimpleRowKey

class CubeBenchmarkTask(name:String,ctx:BenchmarkContext,private val dataCount:Long ):BenchmarkTask(name,ctx) {

    private val provider = ctx.dataProvaider
    private val cubeWorkspace = provider.cubeWorkspace
    private val cube = provider.cube

    override fun getStatisticCount(): Long {
        return dataCount
    }

    /**
     * Only the first measure is iterated, but value is sized to the cube's full measure count.
     */
    override fun execute() {
        val dimArray = cube.dimensions.toList().toTypedArray()
        val measures = Array(1) { cube.measures[0] }
        var rowCount = 0;
        // Every slot starts at -1 before the builder assigns a rule to each dimension.
        val dimIndexArray = IntArray(cube.dimensions.count)
        for (i in 0..dimIndexArray.size - 1) {
            dimIndexArray[i] = -1;
        }

        val indexBuilder = getReverseSequenceBuilder(dimIndexArray)
        val itr = DimGroupDataItr(dimArray, measures, indexBuilder)

        // The writer is closed by use after the finally block has forced it.
        cubeWorkspace.createWriter().use { writer ->
            try {
                // The key and value objects are created once and reused for every row.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val ct = CancellableToken.continueToken
                // The loop stops at the first of three conditions: the iterator is exhausted,
                // dataCount rows have been written, or the token stops allowing work. next() is
                // evaluated before the count check.
                while (itr.next() && rowCount < dataCount && ct.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value);
                    rowCount++
                }
            } finally {
                // The force runs inside a ParallelTaskManager scope that is opened and closed only
                // around it.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
            }
        }
    }

    /**
     * The builder's slot positions follow the order in which cube.dimensions is iterated, counted
     * by i.
     */
    private fun getReverseSequenceBuilder(dimIndexArray: IntArray):IntArraySequenceBuilder {
        val indexBuilder = IntArraySequenceBuilder(dimIndexArray);
        var i=0;
        val dimensions:Iterable<Dimension> = cube.dimensions
        for(dim in dimensions) {
            when(dim.name){
                "Period" -> {
                    indexBuilder.setRangeValue(i, 0, 1);
                }
                "InternalCompany" -> {
                    // Each input value produces three values; for example, 2 gives 6, 7 and 8.
                    indexBuilder.setMapValue(1, i, 3, { entity, values ->
                        for (j in 0..2) {
                            values[j] = entity * 3 + j
                        }
                    });
                }
                "Scenario" -> {
                    indexBuilder.setRangeValue(i, 0,1);
                }
                "AuditTrail" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "ChangeType" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "Year" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "Account" -> {
                    // The range is inclusive, giving 10000 values from 0 to 9999.
                    indexBuilder.setRangeValue(i, 0, 9999);// 10000个
                }
                "Currency" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "MultiGAAP" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "Process" -> {
                    // One value is produced per input, cycling through 0 to 3; for example, 10
                    // gives 2.
                    indexBuilder.setMapValue(0, i, 1, { account, values ->
                        values[0] = account % 4
                    });
                }
                "DataSort" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "Version" -> {
                    indexBuilder.setFixedValue(i, 0);
                }
                "Entity" -> {
                    indexBuilder.setRangeValue(i, 0, 499);// 500个实体
                }
                else -> {
                    // Any dimension name outside these thirteen makes the whole task fail with
                    // that name as the message.
                    throw RuntimeException(dim.name)
                }
            }
            i++;
        }
        return indexBuilder.reverse()
    }





}

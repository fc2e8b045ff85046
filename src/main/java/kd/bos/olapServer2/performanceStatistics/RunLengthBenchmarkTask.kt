/*
 * Benchmarks element reads from a run-length encoded int list kept in memory-mapped files under
 * the benchmark path's hardware folder. init opens or fills the list from a 64-value template and
 * picks a random or sequential index generator. execute then reads statisticCount elements. clone
 * gives a task that reads this task's list, so its variants share one data set. init must run
 * before execute, which dereferences both nullable fields with !!.
 */
package kd.bos.olapServer2.performanceStatistics

import java.util.Random

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.tools.FileTools

private const val dataStep = 64

class RunLengthBenchmarkTask(name : String, ctx : BenchmarkContext,
                             private val dataTotal : Int, private val isCompress: Boolean,
                             private val statisticCount: Long, var isRandom : Boolean = true) : BenchmarkTask(name, ctx) {

    /**
     * Null until init or clone sets it. init keeps a list that clone already set instead of
     * reopening files.
     */
    private var operateSegment : RunLengthMutableListInt? = null

    private val files : DefaultByteBufferProvider

    private var indexGenerator : IndexGenerator? = null

    private val templateArray = createTemplateArray()

    override fun getStatisticCount(): Long {
        return statisticCount
    }

    override fun init() {
        if(operateSegment == null){
            operateSegment = getOrCreateRunLengthData(templateArray)
        }
        // Recreated on every init, so a sequential generator starts again from index 0.
        indexGenerator = if(isRandom){
            RandomIndexGenerator(operateSegment!!.count)
        }else{
            OrderIndexGenerator(operateSegment!!.count)
        }
    }

    /**
     * The nanoTime suffix gives each task its own file names. A clone still reads this task's
     * files because clone opens them by these paths.
     */
    private val rkFilePath = "rk${System.nanoTime()}.temp"

    private val indexFilePath = "index${System.nanoTime()}.temp"

    init {
        val benchmarkPath = ctx.dataProvaider.benchmarkPath
        val path = Paths.get(benchmarkPath, "hardware").toString()
        FileTools.autoMakeDir(path)
        files = DefaultByteBufferProvider(path)
    }


    private fun getOrCreateRunLengthData(templateData: IntArray) : RunLengthMutableListInt{
        val rkList = open(indexFilePath, rkFilePath)

        // Only an empty list is filled, so reopened files keep their data. With dataTotal 130 the
        // list holds template[0..63] twice, then template[0] and template[1].
        if(rkList.count == 0L){
            for(i in 0 until dataTotal){
                rkList.add(templateData[i % dataStep])
            }
            rkList.flush()
        }

        return rkList
    }


    /**
     * Pairs a long list used as the run index with a separate int store, and hands both to
     * RunLengthMutableListInt.
     */
    private fun open(indexFilePath: String, rkFilePath: String): RunLengthMutableListInt {
        val indexRes = files.create(indexFilePath, false)

        val indexHeadBuilder = HeadFieldCollectionBuilder.build("Acmesoft Shrek Benchmark RunLengthListInt Index")

        val indexHeadItems = ListMetadata.ListHeadFieldCollection(indexHeadBuilder)

        val indexHeadBuffer = indexRes.open(indexHeadItems)

        val indexMetadata = ListMetadata(indexHeadBuffer, indexHeadItems)

        val index = MutableCanSetListLong(indexMetadata, indexRes)


        val rkByteResource = files.create(rkFilePath, false)

        val rkBuilder = HeadFieldCollectionBuilder.build("Acmesoft shrek Benchmark RunLengthListInt RK")

        val rkHeadItems = DynamicIntMetadata.DynamicIntHeadFieldCollection(rkBuilder)

        val rkHeadBuffer = rkByteResource.open(rkHeadItems)

        val rkMetadata = DynamicIntMetadata(rkHeadBuffer, rkHeadItems)

        return RunLengthMutableListInt(index, rkMetadata, rkByteResource)
    }

    private fun createTemplateArray() : IntArray{
        // In compress mode each 64-block holds 20 zeros, 25 ones (indices 20 to 44) and 19 zeros,
        // which is three runs. Otherwise neighbouring values always differ, so no run is longer
        // than one.
        return if(isCompress){
            IntArray(dataStep){
                if(it in 20..44){
                    1
                }else{
                    0
                }
            }
        }else{
            IntArray(dataStep){
                it
            }
        }
    }

    override fun execute() {
        indexGenerator!!.let { gen ->
            operateSegment!!.let { segment ->
               for(index in 0 until statisticCount){
                   // The value read is ignored; only the lookup cost is measured.
                   segment[gen.getIndex()]
               }
            }
        }
    }

    fun clone(isRandom: Boolean): RunLengthBenchmarkTask {
        val task = RunLengthBenchmarkTask(name, ctx, dataTotal, isCompress, statisticCount, isRandom)
        // This opens through this task's provider and paths, so the new task's init skips data
        // creation.
        task.operateSegment = open(indexFilePath, rkFilePath)
        return task
    }

    override fun close() {
        files.close()
    }

    private interface IndexGenerator{
        fun getIndex() : Long
    }

    private class RandomIndexGenerator(count: Long) : IndexGenerator {
        private val random = Random()

        /**
         * A count of zero makes nextInt throw IllegalArgumentException.
         */
        private val maxInt = count.toInt()

        override fun getIndex(): Long {
            val randomLong = random.nextInt(maxInt)

            return randomLong.toLong()
        }

    }

    class OrderIndexGenerator(val count: Long) : IndexGenerator{

        private var _currentIndex = 0L

        override fun getIndex(): Long {
            // Wraps around: with count 3 the indices are 0, 1, 2, 0, 1. A count of zero throws
            // ArithmeticException.
            return _currentIndex++ % count
        }
    }
}

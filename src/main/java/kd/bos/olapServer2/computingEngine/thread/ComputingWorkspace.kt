/*
 * Drives one computation command. compute runs multi-dimensional aggregation and then the
 * expression units, each as a sequence of batches. execute runs each batch by submitting
 * DefaultWorkerCount pool jobs, and each job gets its own ComputingResourceContainer. Workers
 * share context, dependencyContainer and sharedResourceContainer, whose partitioned lists collect
 * targets and aggregation results, while per-thread temp cubes hold small-target aggregation.
 * copyTempCubeDataToMainCube must run after compute: it drains all of these sources into the main
 * cube.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.DefaultWorkerCount
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.computingEngine.MapEntryIterator
import kd.bos.olapServer2.computingEngine.OverrideDataCollection
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.batchTasks.CollectComplexFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.CollectSimpleFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.ExistTargetComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.GroupComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.StandardComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer2.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer2.storages.tempStorages.IGetIndexFunction
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.storages.tempStorages.MutableListAggResult

/**
 * 一次计算命令的工作区：按阶段创建计算任务并在线程池上并行执行，计算结果先写入临时存储，最后写回主立方体。
 *
 * 阶段：
 * 1. 多维聚合：已有的目标行，然后各因子行聚合到目标；
 * 2. 表达式：已有的目标行，全量模式的目标，各因子行登记到依赖它的目标；然后逐个目标执行计算单元。
 */
class ComputingWorkspace(
    val mainDimension: Dimension?,
    val mainMeasure: Measure,
    val cubeWorkspace: CubeWorkspace,
    val computingLevel: ComputingLevel,
    val resourcePool: ByteBufferResourcePool
) : AbstractComputingWorkspace<ComputingResourceContainer>(cubeWorkspace.metadata, resourcePool) {

    /**
     * This is the same metadata object passed to the base class, exposed so tasks can reach it
     * directly.
     */
    val cube: Cube = cubeWorkspace.metadata

    /**
     * 各任务共用的计算上下文
     */
    val context: ComputingContext = ComputingContext(cubeWorkspace, mainDimension, mainMeasure).also {
        // A single comparer instance is handed to every temp cube, every partition list and
        // TargetKeyIndexFunction, so key equality and partition choice agree everywhere.
        it.targetKeyComparer = TargetKeyEqualityComparer.buildFromFilter(cube.dimensions, computingLevel.filter)
    }

    /**
     * 计算单元及其依赖关系，单元的序号即 CalcUnitFactor.calcUnitId
     */
    val dependencyContainer: UnitDependencyMapperContainer = computingLevel.createDependencyMapperContainer()

    /**
     * Uses twice as many partitions as workers; for example, 8 workers give 16 partitions for each
     * shared list.
     */
    internal val sharedResourceContainer = SharedResourceContainer(DefaultWorkerCount * 2)

    /**
     * Every container shares tempCubeStorage and context.targetKeyComparer, but each has its own
     * ComputingScope and temp cube slot.
     */
    override fun createThreadResource(): ComputingResourceContainer {
        return ComputingResourceContainer(tempCubeStorage, cube, mainDimension, context.targetKeyComparer)
    }

    /**
     * 执行计算，结果保存在临时存储中
     */
    fun compute() {
        // Aggregation finishes completely, with every batch joined, before any expression unit
        // starts.
        computeMultiDimensionAgg()
        computeUnits()
    }

    private fun computeMultiDimensionAgg() {
        val multiAggUnits = computingLevel.multiAggUnits
        // With no aggregation units, neither pair of batches is submitted.
        if (multiAggUnits.isEmpty())
            return

        val filter = computingLevel.filter
        // 目标不多时各线程汇总到自己的临时立方体，否则汇总到共用的结果列表
        if (computingLevel.isMultiAggUnitsSmallTargetMode(cube) != null) {
            // The non-null case uses the tasks that aggregate into per-thread temp cubes, later
            // merged in getResultIterators. The V2 tasks receive this workspace and fill the
            // shared aggResultList instead. In both branches, the existing-target batch completes
            // before the aggregation batch starts.
            execute(multiAggUnits.map { ExistTargetMultiDimensionComputingTask(cubeWorkspace, filter, it, mainMeasure) })
            execute(multiAggUnits.map { AggMultiDimensionComputingTask(cubeWorkspace, filter, it, mainMeasure) })
        } else {
            execute(multiAggUnits.map { ExistTargetMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, it) })
            execute(multiAggUnits.map { AggMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, it, mainMeasure) })
        }
    }

    private fun computeUnits() {
        // No units means no target collection or computation at all.
        if (dependencyContainer.count == 0)
            return

        val isSandboxEnv = cubeWorkspace.isSandboxEnv
        // Containers without units are dropped, so no task is created for them.
        val containers = arrayOf(dependencyContainer.simpleUnits, dependencyContainer.complexUnits).filter { it.count > 0 }

        // 已有的目标行须先于其他目标登记（以主立方体中的行号登记）
        execute(containers.map { ExistTargetComputingTask(this, it, isSandboxEnv) })
        // Runs on the calling thread, after the existing-target batch has fully finished, because
        // execute joins every job before it returns.
        addFullModeTargets()
        execute(containers.map {
            // An identity comparison selects the simple or complex factor collector for each
            // container.
            if (it === dependencyContainer.simpleUnits) CollectSimpleFactorTask(this, it)
            else CollectComplexFactorTask(this, it)
        })
        // Even as a single task it is still executed by all DefaultWorkerCount jobs, and only
        // after every collector batch has completed.
        execute(listOf(StandardComputingTask(this)))
    }

    /**
     * 全量模式的单元，计算范围内的每个目标都要计算（即使没有因子）
     */
    private fun addFullModeTargets() {
        // Targets failing the cube's validity filter are never registered.
        val validFilter = cube.validDataRules.validFilter
        // The writer is created lazily on the first Full unit, so targetList is not initialised
        // when no unit is Full.
        var writer: ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>.Writer? = null
        val token = CancellableToken.continueToken
        for (unitSequence in 0 until dependencyContainer.count) {
            val unit = dependencyContainer[unitSequence]
            if (unit.computeMode != ComputeMode.Full)
                continue

            // Lists every target of the unit within the level filter.
            val targets = OverrideDataCollection(cube, computingLevel.filter, computingLevel.includeDynamicMemberWhenNullFilter, unit)
            val w = writer ?: sharedResourceContainer.targetList.createWriter().also { writer = it }
            while (targets.next() && token.canContinue()) {
                // current is cloned so that each SimpleRowKey owns its array.
                val targetKey = SimpleRowKey(cube, targets.current.clone())
                if (validFilter.match(targetKey)) {
                    // unitSequence links the target entry to its unit's index in
                    // dependencyContainer.
                    w.add(CalcUnitFactor(targetKey, unitSequence, -2L, -1, null))
                }
            }
        }
        // Flushes only if some Full unit created the writer.
        writer?.flush()
    }

    /**
     * 把各阶段的任务作为一个任务，由多个工作线程共同执行，等待全部完成后关闭任务
     */
    private fun execute(tasks: List<ComputingTask>) {
        if (tasks.isEmpty())
            return

        // A single task runs as it is; several tasks are wrapped in a GroupComputingTask so they
        // share one set of worker jobs.
        val task = if (tasks.size == 1) tasks[0] else GroupComputingTask(tasks.toTypedArray())
        // use closes the task on every exit path: after the join, on an exception, or on the early
        // return below.
        task.use {
            // onStarting runs once on the calling thread; if it closes the task, for example
            // because there is nothing to do, no job is submitted.
            task.onStarting()
            if (task.isClosed)
                return

            // Each worker runs inside a new OlapContext derived from the caller's context.
            val parentContext = OlapContext.currentContext
            val jobs = ArrayList<Future<Unit>>(DefaultWorkerCount)
            // Exactly DefaultWorkerCount jobs are submitted regardless of how many tasks are
            // grouped, and each calls executeJob with the container returned by
            // createComputingResource.
            for (i in 0 until DefaultWorkerCount) {
                jobs.add(ComputingTask.executor.submit(Callable {
                    OlapContext.newContext(parentContext, {
                        task.executeJob(createComputingResource(), context)
                    }, { ex ->
                        // 通知其他工作线程停止
                        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                        // Rethrowing makes the Future fail, so the get below sees an
                        // ExecutionException.
                        throw ex
                    })
                }))
            }

            // Every job is awaited even after a failure, so no worker is still running when the
            // task is closed; only the first failure is rethrown.
            var error: Throwable? = null
            for (job in jobs) {
                try {
                    job.get()
                } catch (ex: ExecutionException) {
                    if (error == null)
                        // The cause is unwrapped when present; otherwise the ExecutionException
                        // itself is kept.
                        error = ex.cause ?: ex
                }
            }
            if (error != null)
                throw error
        }
    }

    /**
     * 把临时存储中的计算结果写回主立方体：已知行号的按行号修改，否则按坐标添加或修改（空值不添加新行）
     */
    fun copyTempCubeDataToMainCube() {
        // One mutable values object is reused for every row. The strategy reads the same instance,
        // so canAdd always reflects the row currently being written.
        val values = SingleMeasureValues(cube.measures.count, mainMeasure.position)
        val token = CancellableToken.continueToken
        cubeWorkspace.createWriter(ComputingResultStrategy(values)).use { writer ->
            for (itr in getResultIterators()) {
                // Iteration stops early once the token reports it cannot continue.
                while (itr.next() && token.canContinue()) {
                    val value = itr.targetValue
                    // undefined results are written as null.
                    values.mainMeasureValue = if (value === undefined) null else value
                    val rowIndex = itr.mainCubeRowIndex
                    // A non-negative index is a known main-cube row and is updated in place.
                    // Otherwise the write goes by key, and canAdd keeps null results from creating
                    // new rows.
                    if (rowIndex >= 0) {
                        writer.update4Calc(rowIndex, values)
                    } else {
                        writer.addOrUpdate4Calc(itr.targetKey, values)
                    }
                }
            }
            // Called once after every iterator has been drained. If an exception occurs, use still
            // closes the writer, but force is skipped.
            writer.force()
        }
    }

    /**
     * Sources are added in this order: aggregation partitions, then target partitions, then the
     * merged temp cubes.
     */
    private fun getResultIterators(): List<IComputingResultIterator> {
        val result = ArrayList<IComputingResultIterator>()
        sharedResourceContainer.createdAggResultLists.forEach { result.add(it.iterator()) }
        sharedResourceContainer.createdTargetLists.forEach { result.add(it.iterator()) }

        // 各线程临时立方体中的结果合并后再写入
        val mergeTask = MergeTask<IDimensionKeys, ComputingResult>(AggAddOrUpdateStrategy())
        // The same key coming from several threads' temp cubes is combined by
        // AggAddOrUpdateStrategy in the merge.
        var hasTempCube = false
        for (res in loadedResources) {
            val tempCube = res.getTempCube()
            if (tempCube != null) {
                mergeTask.submit(tempCube)
                hasTempCube = true
            }
        }
        // getResult is called only if at least one temp cube was submitted; a null merge result
        // adds no iterator.
        if (hasTempCube) {
            val merged: IMutableDictionary<IDimensionKeys, ComputingResult>? = mergeTask.getResult()
            if (merged != null)
                result.add(MapEntryIterator(merged.iterator()))
        }
        return result
    }

    /**
     * 写回主立方体的策略：值为空时不添加新行，已有的行以新值覆盖
     */
    private class ComputingResultStrategy(private val values: SingleMeasureValues) : IAddOrUpdateStrategy<IMeasureValues> {
        /**
         * Returns false for undefined or null, so addOrUpdate4Calc creates no row for an empty
         * result, while an existing row is still overwritten.
         */
        override fun canAdd(): Boolean {
            val value = values.mainMeasureValue
            return value !== undefined && value != null
        }

        /**
         * false means an existing row takes the new value directly, as the IAddOrUpdateStrategy
         * rule states.
         */
        override val supportModifiedValue: Boolean
            get() = false

        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues = newValue
    }

    /**
     * 各工作线程共用的资源：按目标坐标分区的待计算目标列表及多维聚合结果列表
     */
    internal inner class SharedResourceContainer(private val containerSize: Int) {
        /**
         * Both shared lists use this function, so a given coordinate gets the same partition index
         * in both.
         */
        private val indexFunction = TargetKeyIndexFunction(context.targetKeyComparer, containerSize)

        /**
         * The Kotlin lazy default is synchronized, so the first concurrent access from several
         * workers still creates one list, and only when a phase first touches it.
         */
        private val _targetList = lazy {
            ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>(containerSize,
                { tempCubeStorage.createMutableLinkedListFactorRow(mainMeasure, context.targetKeyComparer) },
                object : IGetIndexFunction<CalcUnitFactor> {
                    override fun invoke(item: CalcUnitFactor): Int = indexFunction.getIndex(item.targetKey)
                })
        }

        private val _aggResultList = lazy {
            ConcurrentMutableList<MutableListAggResult, AggResult>(containerSize,
                { tempCubeStorage.createMutableListAggResult(mainMeasure, context.targetKeyComparer) },
                object : IGetIndexFunction<AggResult> {
                    override fun invoke(item: AggResult): Int = indexFunction.getIndex(item.key)
                })
        }

        /**
         * A shared counter passed to getCreatedList; nothing here resets it.
         */
        private val _pollIndex = AtomicInteger()

        /**
         * 待计算的目标（含其因子值），同一坐标总在同一分区
         */
        val targetList: ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>
            get() = _targetList.value

        /**
         * 多维聚合的结果，同一坐标总在同一分区
         */
        val aggResultList: ConcurrentMutableList<MutableListAggResult, AggResult>
            get() = _aggResultList.value

        /**
         * 取出下一个未被其他线程取走的目标分区，没有时返回 null
         */
        fun pollSubTargetList(): MutableLinkedListFactorRow? {
            return targetList.getCreatedList(_pollIndex)
        }

        /**
         * isInitialized is checked so that reading the results does not create an empty list.
         */
        val createdTargetLists: List<MutableLinkedListFactorRow>
            get() = if (_targetList.isInitialized()) _targetList.value.getCreatedListIterator().map { it.second } else emptyList()

        val createdAggResultLists: List<MutableListAggResult>
            get() = if (_aggResultList.isInitialized()) _aggResultList.value.getCreatedListIterator().map { it.second } else emptyList()
    }

    private class TargetKeyIndexFunction(private val comparer: IEqualityComparer<IDimensionKeys>, private val size: Int) {
        fun getIndex(key: IDimensionKeys): Int {
            // Masking with Long.MAX_VALUE clears the sign bit, keeping the remainder non-negative;
            // for example, a hash of -7 with 16 partitions gives 9.
            return ((comparer.getHashCode(key) and Long.MAX_VALUE) % size).toInt()
        }
    }
}

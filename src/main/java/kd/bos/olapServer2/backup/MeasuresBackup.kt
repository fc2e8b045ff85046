/*
 * Builds one MeasureObjectBackup per cube measure at construction and throws NotSupportedException
 * on the first measure that is not object-typed. init makes the keys backup copy its rows to a
 * temp file and flush before any measure task runs.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

internal class MeasuresBackup(private val keysItem: KeysBackup, cubeWorkspace: AbstractCubeWorkspace, rootPath: String) : DistributedBackup<IBackupItem>() {
    val cubeName: String = cubeWorkspace.metadata.name
    init {
        cubeWorkspace.metadata.measures.forEach { measure ->
            if (measure.dataType == OlapDataTypes.`object`) {
                registerProxy(MeasureObjectBackup(cubeWorkspace, rootPath, measure))
            } else {
                throw NotSupportedException()
            }
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        keysItem.copyRowsToTempFile()
        keysItem.flush()
        // the measure tasks are collected locally and run here in parallel
        val tasks = ArrayList<() -> Unit>()
        super.init(tasks)
        // Blocks until every measure task has finished, and adds nothing to the caller's
        // parallelTasks.
        tasks.parallelStream().forEach { it() }
    }
}

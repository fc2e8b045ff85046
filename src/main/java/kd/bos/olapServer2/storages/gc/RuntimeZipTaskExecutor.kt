/*
 * Schedules and runs compression of a cube's raw rows in 65536-row segments. checkLastTask counts
 * the whole segments lying between the pool's splitCount and rowCount and submits that many tasks.
 * Each runCore call then zips at most one segment through the pool's ZipInputRowList and advances
 * splitCount. Work runs under the cube's metadata read lock and the executor's runLock. Shared
 * resources are garbage-collected only when the data lock reports no readers, and after zipping
 * also no writers. Failures become a health report plus an unhandled-exception event.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.locks.Lock

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool
import kd.bos.olapServer2.tools.getCurrentTime

/**
 * 完成一个单元核心数据的压缩。
 */
class RuntimeZipTaskExecutor : ZipTaskExecutor<RuntimeZipTaskExecutor.ZipTaskContext>() {
    /**
     * Set on the first checkLastTask call, so the backlog is submitted at most once per executor.
     */
    private var _checked: Boolean = false

    fun checkLastTask(healthReports: HealthReportContainer, pool: CubeResourcePool, metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        if (!_checked) {
            _checked = true
            // 每段65536行
            val splitSegmentIndex = pool.splitCount shr 16
            // Example: splitCount 65536 and rowCount 200000 give segment indexes 1 and 3, so 2
            // tasks are submitted; a partial trailing segment is not counted.
            val rowSegmentIndex = pool.rowCount shr 16
            val needZipSegmentCount = rowSegmentIndex - splitSegmentIndex
            if (needZipSegmentCount > 0) {
                this.submit(ZipTaskContext(healthReports, pool, metadataLock, dataLock), needZipSegmentCount)
            }
        }
    }

    override fun onSubmit(context: ZipTaskContext, oldTaskCount: Long, newTaskCount: Long) {
        // Writer buffers in the shared resource are collected only while no reader holds the data
        // lock.
        if (context.dataLock.notHasReader()) {
            context.pool.sharedResource.gcForWriter1()
            context.pool.sharedResource.gcForWriter2()
        }
    }

    /**
     * 工作任务
     */
    override fun runCore(context: ZipTaskContext, runLock: Lock) {
        context.metadataLock.enterRead {
            // The metadata read lock is taken before runLock, so the cube's structure stays fixed
            // while a segment is zipped.
            runLock.lock()
            try {
                //执行器已关闭,退出
                if (isClosed) {
                    return@enterRead
                }
                val splitCount = context.pool.splitCount
                // Only a full segment of 65536 unzipped rows is zipped; with fewer rows the task
                // only tries the collection below.
                if (context.pool.rowCount - splitCount >= 65536L) {
                    context.pool.zipInputRowList.zip(WriterArrayPool.getOrCreate(), splitCount)

                    //注意此处标记切换原始区所在行
                    context.pool.splitCount = splitCount + 65536
                }
                if (context.dataLock.notHasReader() && context.dataLock.notHasWriter()) {
                    context.pool.sharedResource.gcForZip()
                }
            } finally {
                runLock.unlock()
            }
        }
    }

    override fun onError(context: ZipTaskContext, ex: Throwable) {
        val cubeName = context.pool.cube.name
        // The original exception is kept as the cause, and the message is prefixed with the cube
        // name.
        val ex2 = OlapRuntimeException("Zip data task error at $cubeName. ${ex.message}", cubeName, ex)
        // If the exception has no message, the report falls back to the text "zip data error".
        context.healthReports.commit(HealthReport("zip-${getCurrentTime()}",
                cubeName, ex.message ?: "zip data error", HealthReportLevel.Error, PrivilegeType.Write.code))
        UnhandledExceptionEventArgs.onError(this, ex2, "ZipData")
    }


    /**
     * Bundles the per-cube state each task needs; checkLastTask submits one context together with
     * the task count.
     */
    class ZipTaskContext(val healthReports: HealthReportContainer, val pool: CubeResourcePool, val metadataLock: ICubeMetadataLock, val dataLock: ICubeDataLock)
}

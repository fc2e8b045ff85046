/*
 * Serves as a continue token for a running select that also starts extra worker jobs while the
 * select keeps checking. Once the counter reaches zero or the parent token refuses, and the start
 * time has passed (first 500 ms after construction), it asks jobProvider for two jobs and submits
 * each to the computing executor. Each submitted job moves the next start 50 ms out, and a null
 * from the provider stops further starts. waitWorkers then blocks on the collected futures.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor.OlapFutureTask

class SelectWorkerStater(private val jobProvider: ()->(()->Unit)?) : IContinueToken  {

    private val _parentToken: IContinueToken = OlapContext.tryGetContext(IContinueToken::class.java) ?: CancellableToken.continueToken
    private var _nextStartTimeStamp : Long = System.nanoTime()  + 5000L * 100000L // 500ms后
    private val _jobs = mutableListOf<OlapFutureTask<Unit>>()
    /**
     * Counts parent checks down; the clock is read only when this reaches zero or the parent
     * refuses, after which it is reset.
     */
    private var _checkCount:Int = CancellableToken.skippedCheckCycle

    override fun canContinue(): Boolean {
        if(_parentToken.canContinue()){
            _checkCount--
            if(_checkCount>0) return true
          }
        _checkCount = CancellableToken.skippedCheckCycle
        if(System.nanoTime()>_nextStartTimeStamp){
            startWorker()
            // Both calls ask the provider, even when the first one already got null.
            startWorker()
        }
        return true
    }

    private fun startWorker(){
        val job = jobProvider()
        if(job != null){
          val future =  ComputingTask.executor.submit{->job()} as OlapFutureTask<Unit>
             _jobs.add(future)
            // 添啊加了一个新的任务，则设置下一次启动时间为50毫秒以后
            _nextStartTimeStamp =  System.nanoTime()  + 5000L * 10000L
        }
        else{
            // 后面无任何任务可添加了，则设置下次时间为永远不存在
            _nextStartTimeStamp =  Long.MAX_VALUE
        }
    }

    public fun waitWorkers(){
        for (job in _jobs){
            // Only futures whose isStarting is true are awaited.
            if(job.isStarting)  job.get()
        }
        CancellableToken.continueToken.canContinue()
    }
}

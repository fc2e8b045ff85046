/*
 * Defers actions while a manager is active on the current thread and runs them in parallel when it
 * is joined. begin registers a manager with a new id, and put either runs an action at once or
 * queues it on that manager. join or close submits every queued action to a shared cached pool,
 * waits for all of them, then recycles the list and clears the thread's registration. One emptied
 * task list is kept for reuse.
 */
package kd.bos.olapServer2.common

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) :Closeable {

    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager?>();


        /**
         * begin increments this before use, so ids start at 1, and the 0 that put returns without
         * a manager cannot match a real id.
         */
        private val lastTranId= AtomicLong();

        private val pool=Executors.newCachedThreadPool();

        private fun getTasks():MutableList<()->Unit>{
            // Taking the list out leaves the slot null, so two managers never share one list.
            val andSet = tasksCache.getAndSet(null);
            val list=andSet ?: arrayListOf<()->Unit>();
            return list;
        }

        private fun releaseTasks(tasks:MutableList<()->Unit>){
            tasks.clear();
            // Only stored if the slot is empty; otherwise the cleared list is dropped.
            tasksCache.compareAndSet(null,tasks);
        }

        private val tasksCache= AtomicReference<MutableList<()->Unit>?>()

        fun begin(): ParallelTaskManager {
            val current = threadCurrentManager.get();
            if (current != null) {
                // Only one manager may be active per thread at a time.
                throw NotSupportedException();
            }
            val newInstance = ParallelTaskManager(lastTranId.incrementAndGet());
            threadCurrentManager.set(newInstance);
            return newInstance;
        }

        /**
         * 放入一个[action]委托，继延迟执行；
         * @param currentTranId 当前执行事务id，可以看成一种指纹
         * @return 返回事务中可识别的指纹,若无事务监控则返回0
         */
        fun put(currentTranId:Long, action:()->Unit):Long{
            val current = threadCurrentManager.get();
            if(current==null){
                action();//非监控模式，立刻执行；
                return 0;
            }
            else{
                val tranId = current.tranId;
                // If the caller passes the active manager's own id, the action is neither run nor
                // queued.
                if(currentTranId!=tranId){
                    current.putTask(action);
                }
                return tranId;
            }
        }
    }

    private val  _tasks : MutableList<()->Unit> =ParallelTaskManager.getTasks();

    private fun putTask(action:()->Unit){
        _tasks.add(action);
    }

    override fun close(){
        join();
    }

    fun join(){
        try {
            val size = _tasks.size;
            val futures= arrayOfNulls<Future<*>>(size);
            // Every task is submitted before any is awaited, so the tasks run concurrently.
            for (idx in 0 until size) {
                val function = _tasks[idx];
                futures[idx] =pool.submit(function);
            }
            for (future in futures) {
                // Waits up to 2592000 s (30 days) per task. The first failure propagates, and
                // later futures are not awaited.
                future!!.get( 2592000L,TimeUnit.SECONDS);
            }
        }
        finally {
            ParallelTaskManager.releaseTasks( _tasks);
            // Always cleared, even on failure, so the thread can call begin again.
            ParallelTaskManager.threadCurrentManager.set(null);
        }
    }
}

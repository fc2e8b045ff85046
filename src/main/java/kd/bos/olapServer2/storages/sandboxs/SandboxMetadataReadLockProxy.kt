/*
 * Moves the taking and releasing of metadata read locks onto one background thread. A caller wraps
 * its request in a LockApplyMail, puts it on a bounded queue and blocks on that mail's condition.
 * The proxy thread takes each mail, calls tryGetReadLock or closes the held lock, and signals
 * back. After a failed attempt the caller queues its mail again until the timeout passes. Closing
 * a Ready mail sends it back as Closing, so the release also runs on the proxy thread. Closing the
 * proxy queues a sentinel mail; the thread then drains the queue, waking pending applicants with
 * Closed, and exits.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.tools.Res
import kotlin.concurrent.thread

class SandboxMetadataReadLockProxy : Closeable {

    private enum class LockState {
        Applying,
        Fail,
        Ready,
        Closing,
        Closed
    }

    /**
     * One lock request and, once granted, the handle that releases it. The proxy thread moves its
     * state from Applying to Ready or Fail. The caller moves Fail back to Applying. A release
     * moves Ready to Closing and then to Closed.
     */
    private class LockApplyMail(private val _queue: ArrayBlockingQueue<LockApplyMail>): Closeable {

        private val _lock = ReentrantLock()
        private val _pleaseCheck = _lock.newCondition()

        private var _metadataLock: ICubeMetadataLock? = null
        private var _lockInstance: Closeable? = null

        @Volatile
        private var _lockState: LockState = LockState.Applying

        /**
         * Set by a caller that gave up waiting, so that a lock granted afterwards is closed on the
         * proxy thread instead of being signalled.
         */
        private var _abandoned = false

        val lockState: LockState get(){
            return _lockState
        }

        fun waitLock(metadataLock: ICubeMetadataLock, timeout: Long, unit: TimeUnit) {
            val nanos = unit.toNanos(timeout)
            val startTime = System.nanoTime();
            var tryCount = 0

            _metadataLock = metadataLock

            // The mail is queued while _lock is held, and applyingLock must take _lock to signal.
            // The answer therefore cannot arrive before await releases the lock, and a wake-up
            // that still finds Applying just waits again.
            _lock.lockInterruptibly()
            try {
                _queue.put(this)
                while(true) {
                    _pleaseCheck.await()
                    when (this._lockState) {
                        LockState.Ready -> {
                            break;
                         }
                        LockState.Fail -> {
                            // The timeout is checked only after a failed attempt, and a timeout of
                            // zero or less retries forever; for example, 1800 seconds gives 1.8e12
                            // nanoseconds.
                            if (timeout > 0 && System.nanoTime() - startTime >= nanos) {
                                throw TimeoutException(Res.format(Res.CubeDataLockException_1, unit.toSeconds(timeout)))
                            }
                            Thread.yield()
                            // Once 101 retries have failed, every later retry also sleeps 1 ms.
                            if((tryCount++) > 100){
                                Thread.sleep(1);
                            }
                            this._lockState = LockState.Applying
                            this._queue.put(this)
                        }
                        LockState.Closing, LockState.Closed ->{
                            throw OlapRuntimeException(Res.OlapWorkspaceException_4)
                        }
                        LockState.Applying -> {
                        }
                        else -> {
                            throw SandboxUtils.notSupportedException(this._lockState.toString())
                        }
                    }
                }
            } catch (ex: Throwable) {
                // A lock granted before the throw is released through close; otherwise a late
                // grant is left for applyingLock to close.
                if (this._lockState == LockState.Ready) {
                    this.close()
                } else {
                    this._abandoned = true
                }
                throw ex
            } finally {
                _lock.unlock()
            }
        }

        fun applyingLock() {

            // Runs on the proxy thread and sets the state before taking _lock; on success only the
            // obtained instance is kept.
            val lockInstance: Closeable? = this._metadataLock!!.tryGetReadLock()
            if (lockInstance == null) {
                this._lockState = LockState.Fail
            } else {
                this._lockInstance = lockInstance
                this._metadataLock = null
                this._lockState = LockState.Ready
            }
            this._lock.lockInterruptibly()
            try {
                if (this._abandoned) {
                    this.closeLock()
                } else {
                    this._pleaseCheck.signal()
                }
            } finally {
                this._lock.unlock()
            }
        }

        fun closeLock() {
            this._lockInstance?.close();
            this._lockInstance = null;
            this._lockState = LockState.Closed
        }

        /**
         * Used while draining on shutdown: the waiting caller wakes, sees Closed and throws.
         */
        fun signalServiceClosed(){
            _metadataLock = null;
            _lockState = LockState.Closed;
            this.signalCheck()
        }

        private fun signalCheck() {
            this._lock.lockInterruptibly()
            try{
                this._pleaseCheck.signal()
            }
            finally {
                this._lock.unlock()
            }
        }

        /**
         * Only a Ready mail is sent back, so repeated close calls do nothing. closeLock runs later
         * on the proxy thread, and put blocks while the queue is full.
         */
        override fun close() {
            if(_lockState == LockState.Ready){
                _lockState = LockState.Closing
                _queue.put(this)
            }
        }
    }



    /**
     * Created unstarted and non-daemon. It is started in init only after _queue and _closeMail
     * exist, because run reads both.
     */
    private val _proxyThread: Thread = thread(false, false, null, "SandboxMetadataLockProxyThread") {
        this.run()
    }

    private val _queue = ArrayBlockingQueue<LockApplyMail>(64);

    @Volatile
    private var _isClosed = false;

    /**
     * Sentinel that run compares by identity; no caller ever waits on it.
     */
    private val _closeMail = LockApplyMail(this._queue)

    init{
        _proxyThread.start()
    }


    private fun run(){
        var running = true;

        while(running){
            // A throwable from one mail is reported and the loop goes on serving the rest.
            try{
                val mail = this._queue.take()
                if(mail == this._closeMail){
                    this.clearQueue()
                    running = false
                    continue
                }
                if(mail.lockState == LockState.Applying){
                    mail.applyingLock()
                }else if(mail.lockState == LockState.Closing){
                    mail.closeLock()
                }
            }
            catch(ex: Throwable){
                //这里不应该发生异常
                UnhandledExceptionEventArgs.onError(this, ex, "SandboxMetadataLockProxyThread");
            }
        }
    }

    /**
     * Runs after the sentinel: pending applicants are woken with Closed and pending releases are
     * carried out.
     */
    private fun clearQueue() {
        var mail = this._queue.poll()
        while(mail != null){
            if(mail!= _closeMail){
                when (mail.lockState) {
                    LockState.Applying ->{
                        mail.signalServiceClosed()
                    }
                    LockState.Closing -> {
                        mail.closeLock()
                    }
                    else -> {
                        throw SandboxUtils.notSupportedException(mail.lockState.toString())
                    }
                }
            }
            mail = this._queue.poll()
        }
    }

    /**
     * The returned mail is the lock handle, and closing it releases the read lock asynchronously.
     */
    fun getReaderLock(metadataLock: ICubeMetadataLock, timeout: Long, unit: TimeUnit): Closeable {
        if(_isClosed){
            throw OlapRuntimeException(Res.OlapWorkspaceException_4);
        }
        val lockInstance = LockApplyMail(this._queue);
        lockInstance.waitLock(metadataLock, timeout, unit)
        return lockInstance;
    }

    override fun close() {
        if(!_isClosed){
            _isClosed = true
            _queue.put(_closeMail);
        }
        // Waits at most 300000 ms (5 minutes) for the thread; a second call only joins again.
        _proxyThread.join(300000);
    }
}

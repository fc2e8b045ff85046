/*
 * Sends messages to per-cube plugins and lets one background thread per instance pass each
 * plugin's queued messages through and flush them. writeMessage finds or creates the cube plugin
 * by cube name and writes the message to it. Cube plugins report pending work through
 * internalSignalWrite, which puts them on a bounded queue. The consumer thread takes plugins from
 * that queue and calls tryWriteQueueMessage on each, keeping the ones that succeed. It flushes
 * them once the queue has been idle for 500 ms. close posts a sentinel to the queue and waits for
 * the thread to end.
 */
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.common.NotSupportedException
import kotlin.concurrent.thread

abstract class OlapMessagePlugin<TMessage, TCubePlugin : CubeMessagePlugin<TMessage>>
    (pluginContext: OlapWorkspacePluginContext, autoCreateCubePlugin:Boolean= false)
        : OlapWorkspaceBasicPlugin<TCubePlugin>(pluginContext, autoCreateCubePlugin), Closeable{


    protected abstract fun onError(ex : Throwable)

    internal fun internalOnError(ex : Throwable){
        onError(ex)
    }

    internal fun internalSignalWrite(cubePlugin: CubeMessagePlugin<TMessage>){
        // Blocks the calling thread while the queue already holds 1024 entries.
        _consumer.signalWrite(cubePlugin)
    }

    protected fun writeMessage(cubeName : String, msg : TMessage){
        val session = this.getOrCreateCubePlugin(cubeName)
        session?.write(msg)
    }

    inner class BackgroundConsumer{
        /**
         * Holds cube plugins waiting to be written plus the stop sentinel; it is bounded and
         * non-fair.
         */
        private val _dirtyPlugins = ArrayBlockingQueue<Any>(Queue_Capacity, false)
        private var _isClosed = false
        /**
         * Read and changed only on the consumer thread, so it needs no locking; a set keeps each
         * plugin once however often it is signalled.
         */
        private val _needFlushPlugins = HashSet<CubeMessagePlugin<TMessage>>()

        fun signalWrite(cubePlugin: CubeMessagePlugin<TMessage>){
            _dirtyPlugins.put(cubePlugin)
        }


        fun run() {

            do {
                try {
                    // While plugins are waiting to be flushed, wait only briefly so an idle queue triggers a flush
                    val o = if(!_needFlushPlugins.isEmpty())
                                    _dirtyPlugins.poll(500, TimeUnit.MILLISECONDS)
                                else
                                    _dirtyPlugins.take()

                    // Null means the 500 ms poll timed out with nothing queued, which is the point
                    // at which pending plugins get flushed.
                    if(o == null)
                    {
                        flush()
                    }
                    else if(o == closeThreadMessage){
                        // Returns straight away, without checking the loop condition again.
                        return
                    }
                    else if(o is CubeMessagePlugin<*>){
                        writeMessage(o as CubeMessagePlugin<TMessage>)
                    }
                    else{
                        throw NotSupportedException()
                    }
                }
                catch (ex : Throwable){
                    try {
                        this@OlapMessagePlugin.onError(ex)
                    }
                    catch (ex2 :Throwable){
                        println(ex2.message)
                        ex2.printStackTrace()
                    }
                }

            }while (!isClosed)
        }

        /**
         * A plugin that cannot write yet goes back to the tail of the queue, and the thread yields
         * so other queued plugins run first.
         */
        private fun writeMessage(cubePlugin: CubeMessagePlugin<TMessage>) {

            if(cubePlugin.tryWriteQueueMessage()){
                _needFlushPlugins.add(cubePlugin)
            }
            else {
                _dirtyPlugins.put(cubePlugin)
                Thread.yield()
            }
        }

        /**
         * Plugins whose tryFlush returns false stay in the set for the next idle poll; if A and C
         * flush but B fails, the set becomes just B.
         */
        private fun flush() {

            if(!_needFlushPlugins.isEmpty()){
                val reTryList =  ArrayList<CubeMessagePlugin<TMessage>>()
                for (element in _needFlushPlugins){
                    if(!element.tryFlush()){
                        reTryList.add(element)
                        Thread.yield()
                    }
                }
                _needFlushPlugins.clear()
                _needFlushPlugins.addAll(reTryList)
            }
        }

        val isClosed : Boolean
            get() = _isClosed

        /**
         * The sentinel also wakes a consumer blocked in take().
         */
        fun close() {
            _isClosed = true
            _dirtyPlugins.put(closeThreadMessage)
        }

    }
    private val _consumer = BackgroundConsumer()

    /**
     * The thread starts during construction, so it must be declared after _consumer, which the
     * lambda reads.
     */
    private val _thread = thread(block = { _consumer.run()}, name = this.javaClass.name)

    val isClosed: Boolean
        get() = _consumer.isClosed

    override fun close() {
        if (!isClosed) {
            _consumer.close()
            // Waits at most 20000 ms; close returns even if the thread is still running.
            _thread.join(1000* 20)
        }
    }

    companion object {
        private const val Queue_Capacity = 1024
        // Sentinel put on the queue to stop the background thread
        private val closeThreadMessage = Object()
    }

}

/*
 * Holds the master's per-slave state: the control channel, an optional data channel and selection
 * key, ack and timeout tracking, the LSN range being streamed, and two 1024-byte buffers. latch()
 * and unlatch() form a spin lock for callers sharing this node. close() clears ready, waits for
 * the async writer thread when the node is async, then cancels the key and closes both channels.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 从节点的代表类, 用于写入redo事务日志到从节点
 */
class SlaveNode(val controlChannel: SocketChannel) {
    /**
     * Stays -1 until the id is assigned.
     */
    var slaveId = (-1).toByte()

    /**
     * 当前从节点的属性是同步复制或异步复制
     */
    var isAsync = true
    var dataChannel: SocketChannel? = null
    var key: SelectionKey? = null

    /**
     * Read once at construction, so the control channel must already be connected.
     */
    val ip = controlChannel.socket().inetAddress.hostAddress
    /**
     * 该从节点的web服务端口
     */
    var webPort: Int = 0
    /**
     * 该从节点的异步redo事务日志写入线程
     */
    var asyThread: Thread? = null
    /**
     * 上次接收到的该从节点ack时间(ms)
     */
    var lastAckTime: Long = 0
    /**
     * 该从节点连续超时REDO_ACK的次数
     */
    var timeOutCount = 0
    /**
     * 从节点当前重做所到的页LSN
     */
    var lastAck: Long = 0
    /**
     * 从节点开始读取事务日志的起始页LSN
     */
    var startLSN: Long = 0
    /**
     * 从节点下次写入redo页LSN
     */
    var stopLSN: Long = 0

    /**
     * Marked volatile so that ready = false, set by close(), is visible to other threads such as
     * the async writer.
     */
    @Volatile
    var ready: Boolean = false

    val readBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    val sendBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)

    private val isUsing: AtomicBoolean = AtomicBoolean(false)

    /**
     * Busy-waits without yielding and is not reentrant. Every latch() must be paired with
     * unlatch(), or other callers spin forever.
     */
    fun latch() {
        while (!isUsing.compareAndSet(false, true)) ;
    }

    fun unlatch() {
        isUsing.set(false)
    }

    fun close() {
        this.ready = false
        if (isAsync) {
            // ready is cleared before this blocking join. For a synchronous node the thread is not
            // awaited.
            asyThread?.join()
        }
        key?.cancel()
        dataChannel?.close()
        controlChannel.close()
    }

    override fun toString(): String {
        return "$slaveId > $ip:$webPort"
    }

    companion object {

        /**
         * Both buffers are heap buffers of this fixed size, allocated for each node.
         */
        private const val bufferSize = 1024
    }
}

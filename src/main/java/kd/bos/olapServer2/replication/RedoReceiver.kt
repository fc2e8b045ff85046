/*
 * Runs a background thread on a slave node that opens two TCP channels to the configured
 * replication peer, negotiates a session over the control channel, and receives redo pages on the
 * data channel, writing each to a local redo file in strict LSN order. A single selector loop
 * sends each readable key to readControlChannel or readDataChannel. Control messages are
 * length-prefixed frames parsed by dealSignal, and each keep-alive or written page is answered
 * with a REDO_ACK. The handshake runs CONTROL_CONNECT, then DATA_CONNECT, then START_STREAM, each
 * step triggered by the peer's AGREE to the previous one. Shared state
 * (slaveLSNContext.nextWritePage, lastPage and the workspace status) drives the timeout, close and
 * master-switch decisions.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

/**
 * Extends Thread so that start() can connect and send the first handshake frame on the caller's
 * thread before the selector loop begins on its own thread. delayTimeStat is optional and only
 * receives a begin mark for each page.
 */
class RedoReceiver(private val conf: ReplicationConf,
                   private val slaveLSNContext: SlaveLSNContext,
                   private val context: ReplicationContext,
                   private val delayTimeStat: TimeStatQueue? = null): Thread(RedoReceiver::class.java.name),
    Closeable {

    /**
     * Resolved on first use, so the workspace's logger must be reachable by the time the first
     * report is made.
     */
    private val olapLogger by lazy {
        context.workspace.logger
    }

    /**
     * Holds control bytes across reads: compact() keeps a trailing partial frame at the front
     * until the rest of it arrives.
     */
    private val signalReadBuffer = ByteBuffer.allocate(bufferSize)
    private val signalSendBuffer = ByteBuffer.allocate(bufferSize)
    /**
     * One page is filled across as many reads as it takes and counts as complete only when its
     * buffer has no space left.
     */
    private val recvPage = WritedRedoPage()
    /**
     * Created in start(); readDataChannel dereferences it with !!, so pages must not be read
     * before start() succeeds.
     */
    private var redoFile: WritedRedoFile?= null
    /**
     * Opened at construction; start() reopens it if it has been closed.
     */
    private var controlChannel: SocketChannel = SocketChannel.open()
    private var dataChannel : SocketChannel = SocketChannel.open()
    private val selector: Selector = Selector.open()
    /**
     * Set only in start(); dealNetworkException cancels it so that the selector stops reporting
     * this channel.
     */
    private var controlChannelKey: SelectionKey? = null
    private var dataChannelKey  : SelectionKey? = null
    //记录主节点最后一个page的LSN
    private var lastPage = -1L
    /**
     * System.nanoTime() of the last keep-alive, seeded in start(); dealTimeout measures elapsed
     * time from it.
     */
    private var lastKeepAliveTime = 0L
    /**
     * Never reset to false, so slaveToMaster runs at most once for each receiver instance.
     */
    private val isSwitching = AtomicBoolean(false)
    /**
     * Written by the loop thread and by close() from another thread, so it must be volatile for
     * the loop to see the change.
     */
    @Volatile
    private var isRunning = false

    override fun run() {
        while(isRunning) {
            try {
                // Waits at most one second. An empty key set means no channel became readable in
                // that time, which is treated as a possible keep-alive timeout.
                selector.select(selectTimeoutMs)
                val keys = selector.selectedKeys()
                if(keys.isEmpty()) {
                    dealTimeout()
                }
                //本次select返回的socketChannel,
                //    每次select都会返回上次select之后发生变化的socketChannel
                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next() as SelectionKey
                    // The selector never clears selectedKeys itself; without this removal, the
                    // same key would be handled again on the next pass.
                    keyIter.remove()

                    if (!key.isValid || !key.isReadable) continue

                    val sc = key.channel() as SocketChannel
                    // Only two channels are registered, so anything that is not the control
                    // channel is the data channel.
                    if(sc == controlChannel) {
                        readControlChannel()
                    } else {
                        readDataChannel()
                    }

                }
                // Runs on every pass, including passes that only handled a timeout.
                checkVip()
            } catch (e: Exception) {
                if (olapLogger.isErrorEnabled) {
                    val message = "接收线程异常。"
                    val report = HealthReport(
                        "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.get().name}-ReplicationError: $message",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                    olapLogger.olapWorkspace.healthReports.commit(report)
                    if (e == null) {
                        OlapLogger.logger.error(message)
                    } else {
                        OlapLogger.logger.error(message, e)
                    }
                }
            }

        }

        // Reached only after isRunning turns false, for example through END_STREAM or dealClose.
        controlChannel.close()
        dataChannel.close()
        redoFile?.close()
    }

    private fun readControlChannel() {
        try {
            val readByte = controlChannel.read(signalReadBuffer)
            // -1 means the peer closed its end of the stream.
            if (readByte == -1) {
                if (olapLogger.isErrorEnabled) {
                    val message = "读取控制指令错误,readByte=-1"
                    val report = HealthReport(
                        "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.get().name}-ReplicationError: $message",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                    olapLogger.olapWorkspace.healthReports.commit(report)
                    OlapLogger.logger.error(message)
                }
                dealNetworkException()
                return
            }

            // Flip to read everything received so far, dispatch each whole frame, then compact so
            // that a partial frame carries over to the next read.
            signalReadBuffer.flip()
            while(hasCompleteSignal(signalReadBuffer)) {
                dealSignal()
            }
            signalReadBuffer.compact()
        } catch (e: Exception) {
            if (olapLogger.isErrorEnabled) {
                val message = "读取控制指令发生错误。"
                val report = HealthReport(
                    "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                    null,
                    "${olapLogger.status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
                olapLogger.olapWorkspace.healthReports.commit(report)
                if (e == null) {
                    OlapLogger.logger.error(message)
                } else {
                    OlapLogger.logger.error(message, e)
                }
            }
            dealNetworkException()
        }

    }



    /**
     * Frame layout is [length byte including itself][type byte][payload]. Each handler must
     * consume exactly its own payload, because the length byte is skipped, not used to advance.
     */
    private fun dealSignal() {
        // 跳过长度字节
        signalReadBuffer.get()
        // An unknown byte maps to a type that falls into the else branch below and throws.
        val signal = SignalType.byteToSignalType(signalReadBuffer.get())
        // Keep-alives arrive constantly, so they are not logged.
        if(signal != SignalType.KEEP_ALIVE) {
            if (OlapLogger.isInfoEnabled) {
                OlapLogger.logger.info("RedoReceiver 接受到控制指令:$signal")
            }
        }
        when(signal) {
            SignalType.AGREE -> dealAgree()
            SignalType.DISAGREE -> dealDisagree()
            SignalType.KEEP_ALIVE -> dealKeepAlive()
            SignalType.MASTER_CLOSE -> dealMasterClose()
            else -> {
                throw Res.getRuntimeException(Res.RedoReceiverException_3)
            }
        }
    }

    /**
     * The payload byte names which request the peer agreed to; each agreement drives the next
     * handshake step.
     */
    private fun dealAgree() {
        val type = SignalType.byteToSignalType(signalReadBuffer.get())
        when(type) {
            SignalType.CONTROL_CONNECT -> sendDataConnect()
            SignalType.DATA_CONNECT -> sendStartStream()
            SignalType.START_STREAM -> {
                // Makes sure the data channel is registered for reads before the workspace becomes
                // Slave.
                dataChannel.register(
                    selector,
                    SelectionKey.OP_READ
                )
                //what if crashed in this time?
                context.workspace.switchStatus(ReplicationStatus.Slave)
            }
            // Stops the loop; run() then closes both channels and the redo file.
            SignalType.END_STREAM -> {
                isRunning = false
            }
            SignalType.SWITCH_TO_MASTER -> {
                // do nothing
            }
            else -> {
                throw Res.getRuntimeException(Res.RedoReceiverException_2)
            }
        }
    }

    /**
     * A refusal at any handshake step ends the session.
     */
    private fun dealDisagree() {
        val type = SignalType.byteToSignalType(signalReadBuffer.get())
        when(type) {
            SignalType.CONTROL_CONNECT, SignalType.DATA_CONNECT, SignalType.START_STREAM ->
                dealClose()
            else -> {
                throw Res.getRuntimeException(Res.RedoReceiverException_2)
            }
        }
    }

    /**
     * The ack reports write progress to the master; the timestamp resets the timeout clock used by
     * dealTimeout.
     */
    private fun dealKeepAlive() {
        sendRedoAck()
        lastKeepAliveTime = System.nanoTime()
    }

    /**
     * 当主停机时,主flush所有的page,然后把最后一个page的LSN发给从节点,
     *    从节点已写完最后一个page时,回复确认并尝试切换为主节点
     */
    private fun dealMasterClose() {
        // Reads the master's final page LSN. If the page before nextWritePage already equals it,
        // the ack goes out at once; otherwise lastPage stays set and readDataChannel acks when
        // that page is written.
        lastPage = signalReadBuffer.long
        if(lastPage == LSNUtil.prePageLSN(slaveLSNContext.nextWritePage)) {
            sendMasterCloseAck(lastPage)
            //what if crashed in this time?
            createThreadToSwitch()
        }
    }

    /**
     * Three cases by time since the last keep-alive. Under 10 s: nothing. Over 60 s: error, then
     * dealClose. In between: warn, then dealNetworkException. For example, 15 s takes the warning
     * path and 61 s takes the close path.
     */
    private fun dealTimeout() {
        //10s
        if(System.nanoTime() - lastKeepAliveTime < keepAliveTimeoutNs) {
            return
        }

        //1 min
        if(System.nanoTime() - lastKeepAliveTime > maxWaitVipNs) {
            if (olapLogger.isErrorEnabled) {
                val message = "从结点 ${conf._node.serverID} 主动断开，待DBA处理"
                val report = HealthReport(
                    "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                    null,
                    "${olapLogger.status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
                olapLogger.olapWorkspace.healthReports.commit(report)
                OlapLogger.logger.error(message)
            }
            dealClose()
            return
        }

        if (olapLogger.isWarnEnabled) {
            val message = "已超时,当前状态：${context.workspace.status}"
            val report = HealthReport(
                "${olapLogger.status.get().name}-ReplicationWarn-${getCurrentTime()}",
                null,
                "${olapLogger.status.get().name}-ReplicationWarn: $message",
                HealthReportLevel.Warning,
                PrivilegeType.None.code
            )
            olapLogger.olapWorkspace.healthReports.commit(report)
            OlapLogger.logger.warn("已超时,当前状态：${context.workspace.status}")
        }
        dealNetworkException()
    }

    /**
     * In Slave status it sends END_STREAM and keeps looping, waiting for the peer's AGREE to stop.
     * In any other status, or if the send throws, it stops the loop directly. The status becomes
     * Unavailable in every case.
     */
    private fun dealClose() {
        val current = context.workspace
        val status = current.status
        if(status == ReplicationStatus.Slave) {
            try {
                sendEndStream()
            } catch(e: Exception) {
                isRunning = false
            }
        } else {
            isRunning = false
        }
        current.switchStatus(ReplicationStatus.Unavailable)
    }

    /**
     * Cancels both keys, so no more reads are delivered and later passes only see timeouts. The
     * follow-up depends on status: Slave or Backup wait for dealTimeout's 60 s limit, Unavailable
     * closes, Transfering attempts the switch, and anything else throws.
     */
    private fun dealNetworkException() {
        val currentStatus = context.workspace.status
        if (olapLogger.isWarnEnabled) {
            val message = "网络异常,当前状态：$currentStatus"
            val report = HealthReport(
                "${olapLogger.status.get().name}-ReplicationWarn-${getCurrentTime()}",
                null,
                "${olapLogger.status.get().name}-ReplicationWarn: $message",
                HealthReportLevel.Warning,
                PrivilegeType.None.code
            )
            olapLogger.olapWorkspace.healthReports.commit(report)
            OlapLogger.logger.warn("网络异常,当前状态：$currentStatus")
        }

        controlChannelKey?.cancel()
        dataChannelKey?.cancel()
        when(currentStatus){
            ReplicationStatus.Slave,
            ReplicationStatus.Backup -> {
            //do nothing
            }
            ReplicationStatus.Unavailable -> {
                dealClose()
            }
            ReplicationStatus.Transfering -> {
                createThreadToSwitch()
            }
            else -> {
                throw NotSupportedException()
            }
        }
    }

    private fun readDataChannel() {
        try {
            // A page may need several reads; this appends to whatever part of recvPage is already
            // filled.
            val readByte = dataChannel.read(recvPage.buffer)
            if (readByte == -1) {
                if (olapLogger.isErrorEnabled) {
                    val message = "读取数据指令错误,readByte=-1"
                    val report = HealthReport(
                        "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.get().name}-ReplicationError: $message",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                    olapLogger.olapWorkspace.healthReports.commit(report)
                    OlapLogger.logger.error(message)
                }
                dealNetworkException()
                return
            }

            if(!recvPage.buffer.hasRemaining()) {
                // Pages must arrive exactly at nextWritePage. A gap or repeat ends the session
                // instead of being written.
                if(recvPage.pageLSN != slaveLSNContext.nextWritePage) {
                    if (olapLogger.isErrorEnabled) {
                        val message = "slave期待收到page:${slaveLSNContext.nextWritePage},却收到为page:${recvPage.pageLSN}"
                        val report = HealthReport(
                            "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                            null,
                            "${olapLogger.status.get().name}-ReplicationError: $message",
                            HealthReportLevel.Error,
                            PrivilegeType.None.code
                        )
                        olapLogger.olapWorkspace.healthReports.commit(report)
                        OlapLogger.logger.error(message)
                    }
                    dealClose()
                    return
                }
                if(delayTimeStat != null) {
                    // Keyed by the LSN about to be written, so the delay can later be measured for
                    // that page.
                    delayTimeStat.setBegin(slaveLSNContext.nextWritePage)
                }
                redoFile!!.writePage(recvPage)
                // Empties the page buffer so the next read starts a new page.
                recvPage.buffer.clear()
                // Compared before nextWritePage advances, because lastPage must match the LSN of
                // the page just written.
                if(lastPage == slaveLSNContext.nextWritePage) {
                    sendMasterCloseAck(lastPage)
                    //what if crashed in this time?
                    createThreadToSwitch()
                }
                // Advanced only after a successful write, so the ack below is computed from the
                // new value.
                slaveLSNContext.nextWritePage = LSNUtil.nextPageLSN(slaveLSNContext.nextWritePage)

                sendRedoAck()
            }

        } catch (e: Exception) {
            if (olapLogger.isErrorEnabled) {
                val message = "读取数据指令发生错误。"
                val report = HealthReport(
                    "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                    null,
                    "${olapLogger.status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
                olapLogger.olapWorkspace.healthReports.commit(report)
                if (e == null) {
                    OlapLogger.logger.error(message)
                } else {
                    OlapLogger.logger.error(message, e)
                }
            }
            dealNetworkException()
        }
    }

    /**
     * Builds a 23-byte frame: length, type, server id truncated to one byte, the config digest
     * from refreshMd5, and a 4-byte web port. Unlike the other senders it is not synchronized,
     * because it is only called from start() before the thread runs.
     */
    private fun sendControlConnect() {
        signalSendBuffer.clear()
        //md5为16字节
        val len = 1+1+1+16+4
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.CONTROL_CONNECT.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        val slaveConfigMd5 = context.refreshMd5(conf._node.redoPath)
        signalSendBuffer.put(slaveConfigMd5)
        signalSendBuffer.putInt(context.webPort)

        writeBuffer(controlChannel,  signalSendBuffer)
    }

    /**
     * Sends are synchronized because close() can trigger sendEndStream from another thread while
     * the loop is also sending.
     */
    @Synchronized
    private fun sendDataConnect() {
        signalSendBuffer.clear()
        val len = 1+1+1
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.DATA_CONNECT.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        // Sent on the data channel itself, so the peer can tell which connection carries pages.
        writeBuffer(dataChannel,  signalSendBuffer)
    }

    @Synchronized
    private fun sendStartStream() {
        signalSendBuffer.clear()
        val len = 1+1+8
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.START_STREAM.code
        signalSendBuffer.put(cmdType)
        // Tells the master which page LSN to resume streaming from.
        signalSendBuffer.putLong(slaveLSNContext.nextWritePage)
        writeBuffer(controlChannel,  signalSendBuffer)
    }

    @Synchronized
    private fun sendEndStream() {
        signalSendBuffer.clear()
        val len = 1+1+8
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.END_STREAM.code
        signalSendBuffer.put(cmdType)
        // A zero long keeps the frame at the same 10-byte shape as the other LSN-carrying frames.
        signalSendBuffer.putLong(0L)
        writeBuffer(controlChannel,  signalSendBuffer)
    }

    @Synchronized
    private fun sendRedoAck() {
        signalSendBuffer.clear()
        val len = 1+1+8
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.REDO_ACK.code
        signalSendBuffer.put(cmdType)
        // Acknowledges progress as the page before nextWritePage.
        signalSendBuffer.putLong(LSNUtil.prePageLSN(slaveLSNContext.nextWritePage))
        writeBuffer(controlChannel,  signalSendBuffer)
    }

    @Synchronized
    private fun sendSwitchToMaster() {
        signalSendBuffer.clear()
        val len = 1+1+1
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.SWITCH_TO_MASTER.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        writeBuffer(controlChannel,  signalSendBuffer)
    }

    @Synchronized
    private fun sendMasterCloseAck(lastPage: Long) {
        signalSendBuffer.clear()
        val len = 1+1+8
        signalSendBuffer.put(len.toByte())
        val cmdType = SignalType.MASTER_CLOSE_ACK.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.putLong(lastPage)
        writeBuffer(controlChannel,  signalSendBuffer)
    }

    /**
     * Connects both channels in blocking mode to the same host and port, then opens the redo file.
     * Any failure closes the receiver and rethrows as a runtime exception.
     */
    override fun start() {
        try {
            if (!controlChannel.isOpen()) {
                controlChannel = SocketChannel.open()
            }
            controlChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))

            if (!dataChannel.isOpen()) {
                dataChannel = SocketChannel.open()
            }
            dataChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))

            redoFile =
                WritedRedoFile(conf._node.redoPath, slaveLSNContext, conf._node.redoKeepSegments)
        } catch (ex: Exception) {
            // join() returns at once here, because the thread has not been started yet.
            close()
            if (olapLogger.isErrorEnabled) {
                val message = Res.format(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port)
                val report = HealthReport(
                    "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                    null,
                    "${olapLogger.status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
                olapLogger.olapWorkspace.healthReports.commit(report)
                if (ex == null) {
                    OlapLogger.logger.error(message)
                } else {
                    OlapLogger.logger.error(message, ex)
                }
            }
            throw Res.getRuntimeException(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port)
        }

        // Non-blocking mode is required before registering with a selector, and it is set only
        // after connect() so that the connects complete synchronously.
        controlChannel.configureBlocking(false);
        dataChannel.configureBlocking(false);
        controlChannelKey = controlChannel.register(
            selector,
            SelectionKey.OP_READ
        )
        dataChannelKey = dataChannel.register(
            selector,
            SelectionKey.OP_READ
        )
        // The peer's reply to this frame is read by the loop, which continues the handshake from
        // there.
        sendControlConnect()
        isRunning = true
        // Seeds the timeout clock so the first 10 s window counts from startup.
        lastKeepAliveTime = System.nanoTime()

        super.start()
    }

    /**
     * Requests a close, waits for the loop thread to finish, then closes the redo file.
     */
    override fun close() {
        dealClose()
        join()
        redoFile?.close()
    }

    /**
     * Acts only on the node that holds the VIP. The compare-and-set from Slave to Transfering
     * ensures that SWITCH_TO_MASTER is sent once even though this check runs on every pass.
     */
    private fun checkVip() {
        val current = context.workspace
        if(!current.isVip()) return

        if(current.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Transfering)) {
            sendSwitchToMaster()
        }
    }

    /**
     * Calls slaveToMaster on the calling thread, and only while the status is Transfering.
     */
    private fun createThreadToSwitch() {
        if(context.workspace.status != ReplicationStatus.Transfering) return
        if(isSwitching.compareAndSet(false, true)) {
            context.workspace.slaveToMaster()
        }
    }

    /**
     * Uses the length byte at the current position. For example, 7 bytes remaining with a length
     * byte of 10 means the frame is still incomplete, so the loop stops and waits for more bytes.
     */
    private fun hasCompleteSignal(buffer: ByteBuffer): Boolean {
        if(buffer.remaining() == 0) {
            return false
        }
        if(buffer.remaining() < buffer[buffer.position()]) {
            return false
        }
        return true
    }

    /**
     * Flips the filled buffer and loops, because a non-blocking write may send only part of it. On
     * failure it reports the error, runs dealNetworkException, and drops the rest of the frame.
     */
    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        buffer.flip()
        while (buffer.hasRemaining()) {    // 必须要判断此buffer是否还有数据
            try {
                channel.write(buffer)
            } catch (e: Exception) {
                e.printStackTrace()
                if (olapLogger.isErrorEnabled) {
                    val message = "写socket发生错误。"
                    val report = HealthReport(
                        "${olapLogger.status.get().name}-ReplicationError-${getCurrentTime()}",
                        null,
                        "${olapLogger.status.get().name}-ReplicationError: $message",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                    olapLogger.olapWorkspace.healthReports.commit(report)
                    if (e == null) {
                        OlapLogger.logger.error(message)
                    } else {
                        OlapLogger.logger.error(message, e)
                    }
                }
                dealNetworkException()
                return
            }
        }
    }

    companion object {
        /**
         * Size of each signal buffer; every frame built here is at most 23 bytes.
         */
        private const val bufferSize = 1024
        private const val selectTimeoutMs = 1000L
        /**
         * 10 s in nanoseconds; keep-alive silence beyond this is treated as a network problem.
         */
        private const val keepAliveTimeoutNs = 10000000000L
        /**
         * 60 s in nanoseconds; silence beyond this ends the session.
         */
        private const val maxWaitVipNs = 60000000000L
    }
}

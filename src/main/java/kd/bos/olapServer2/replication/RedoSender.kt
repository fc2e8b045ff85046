/*
 * Runs the master side of redo replication as one thread. It listens on a non-blocking server
 * socket, accepts connections only from the configured slave host, and parses length-prefixed
 * signals from each slave. It streams redo pages to synchronous slaves through sync() and starts a
 * separate thread for each asynchronous slave. The selector loop in run() owns accept, read,
 * keep-alive, switch and VIP checks. sync() is called from other threads, so the slaves map is
 * concurrent and writes to a slave happen under its latch. start() must bind and register before
 * the thread runs, and close() stops the loop and waits for run() to release every channel.
 */
package kd.bos.olapServer2.replication

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class RedoSender(private val conf: ReplicationConf,
                 private val masterLSNContext: MasterLSNContext,
                 private val context: ReplicationContext, private val AckTimeStat: TimeStatQueue? = null) : Thread(RedoSender::class.java.name) {

    val current: ReplicationWorkspace
        get() = context.workspace

    val status: ReplicationStatus
        get() = context.workspace.status

    internal val logger by lazy { current.logger }
    private val selector = Selector.open()
    private val serverSocket = ServerSocketChannel.open()
    @Volatile
    private var isRunning = false
    /**
     * Keyed by the channel a SlaveNode was accepted on. sync() iterates this map from a caller's
     * thread while the selector thread adds and removes entries, which is why it is a
     * ConcurrentHashMap.
     */
    private val slaves = ConcurrentHashMap<SocketChannel, SlaveNode>()
    /**
     * Starts at 0, so the first keepAlive() pass always fires.
     */
    private var lastKeepAliveTime: Long = 0
    /**
     * Set once so that MASTER_CLOSE is broadcast only on the first qualifying checkSwitch() pass.
     */
    private var isSwitching = false
    private var lastVipTime: Long = 0

    init {
        serverSocket.configureBlocking(false)
    }

    companion object {
        private const val selectTimeoutMs = 1000L
        /**
         * Intervals are in nanoseconds to match System.nanoTime(): keep-alive every 1 s, an ack
         * counts as late after 5 s, and a VIP check is overdue after 10 s.
         */
        private const val keepAliveIntervalNs = 1000000000L
        private const val keepAliveTimeoutNs = 5000000000L
        private const val maxTimeOutCount = 5
        private const val maxVipWaitTime = 10000000000L
    }

    /**
     * Each accepted socket becomes a SlaveNode registered for reads. Its first signal decides
     * whether it acts as a control connection (CONTROL_CONNECT) or is handed over as a data
     * channel (DATA_CONNECT).
     */
    fun accept(key: SelectionKey) {
        val ssc = key.channel() as ServerSocketChannel
        val clientChannel = ssc.accept()
        val port = clientChannel.socket().port
        val ipAddress = clientChannel.socket().inetAddress.hostAddress
        if (ipAddress != conf._slave.host) {
            logger.warn { "不合法的连接，IP: $ipAddress, Port: $port。" }
            clientChannel.close()
            return
        }
        clientChannel.configureBlocking(false)
        val slave = SlaveNode(clientChannel)
        slave.key = clientChannel.register(selector, SelectionKey.OP_READ)
        slaves.put(clientChannel, slave)
    }

    /**
     * Frames can arrive split or batched, so bytes accumulate in the slave's readBuffer. Every
     * complete frame is then consumed, and compact() keeps any partial tail for the next read. End
     * of stream or any exception, including a bad length from hasCompleteSignal, closes the slave.
     */
    fun read(key: SelectionKey) {
        val sc = key.channel() as SocketChannel
        if (slaves.containsKey(sc)) {
            val slave = slaves[sc]!!
            try{
                val readByte = sc.read(slave.readBuffer)
                if (readByte == -1) {
                    closeSlave(slaves[sc]!!)
                    return
                }
                slave.readBuffer.flip()
                while (hasCompleteSignal(slave.readBuffer)) {
                    dealCmd(slave)
                }
                slave.readBuffer.compact()
            } catch (e: Exception) {
                closeSlave(slaves[sc]!!)
            }
        } else {
            throw Res.getRuntimeException(Res.RedoSenderException_2)
        }
    }

    /**
     * Runs only while Master. If the VIP was last seen more than 10 s ago and is still absent, the
     * node drops to Unavailable; a shorter absence only warns and leaves lastVipTime unchanged.
     * Example: VIP seen at t, missing at t+3 s gives a warning, and still missing at t+11 s
     * switches to Unavailable.
     */
    private fun checkVip() = if (status != ReplicationStatus.Master) {

    }
    else {
        val now = System.nanoTime()
        if (now - lastVipTime > maxVipWaitTime) {
            logger.warn { "vip 检测间隔超过10s" }
            if (current.isVip()) {
                lastVipTime = now
            } else {
                logger.error { "vip 不在本机,不能作为Master" }
                current.switchStatus(ReplicationStatus.Unavailable)
            }
        }
        else{
            if (current.isVip()) {
                lastVipTime = now
            } else {
                logger.warn { "检测vip 不在本机" }
            }
        }
    }

    /**
     * Masks to an unsigned value and pads to two digits, e.g. 0x0A gives "0a" and -1 gives "ff".
     */
    fun byteToHex(b: Byte): String? {
        var hex: String? = Integer.toHexString(b.toInt() and 0xFF)
        if (hex!!.length < 2) {
            hex = "0$hex"
        }
        return hex
    }

    private fun printBuffer(buffer: ByteBuffer){
        val result = StringBuilder("")
        // Walks the whole backing array up to its capacity, not only the bytes between position
        // and limit.
        for (b in buffer.array()) {
           result.append(byteToHex(b)+" ")
        }
        OlapLogger.info { "readbuffer内容:$result" }
    }

    /**
     * Frame layout is [length byte counting itself][signal byte][payload]. The limit is narrowed
     * to the frame so a handler cannot read into the next frame. The finally block restores the
     * limit and moves position to the frame end, so a short read or an exception still leaves the
     * buffer at the next frame. Example: START_STREAM is 1 + 1 + 8 = 10 bytes.
     */
    private fun dealCmd(slave: SlaveNode) {
        val start = slave.readBuffer.position()
        val limit = slave.readBuffer.limit()
        val len = slave.readBuffer.get().toInt() //skip msg len
        slave.readBuffer.limit(start + len)
        try {
            val signal = SignalType.byteToSignalType(slave.readBuffer.get())
            if (signal != SignalType.REDO_ACK) {
                OlapLogger.info { "RedoSender 接受到控制指令:${signal}" }
            }
            when (signal) {
                SignalType.CONTROL_CONNECT -> dealControlConnect(slave)
                SignalType.DATA_CONNECT -> dealDataConnect(slave)
                SignalType.START_STREAM -> dealStartStream(slave)
                SignalType.END_STREAM -> dealEndStream(slave)
                SignalType.REDO_ACK -> dealRedoAck(slave)
                SignalType.SWITCH_TO_MASTER -> dealSwitchToMaster(slave)
                SignalType.MASTER_CLOSE_ACK -> dealMasterCloseAck(slave)
                else -> throw Res.getRuntimeException(Res.RedoReceiverException_3)
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed; the connection stays open and parsing
            // continues with the next frame.
            logger.error { "异常信息：" + Arrays.toString(e.stackTrace) }
            OlapLogger.info { "buffer信息：" + slave.readBuffer }
            printBuffer(slave.readBuffer)
        } finally {
            slave.readBuffer.limit(limit)
            slave.readBuffer.position(start + len)
        }
    }

    /**
     * The payload is a server id byte, a 16-byte config digest and an int web port, 23 bytes in
     * total with the header. The slave is rejected and closed if its id equals this node's id, its
     * id is already connected, or its digest differs from the one context.refreshMd5 computes for
     * the redo path.
     */
    private fun dealControlConnect(slave: SlaveNode) {
        val serverId = slave.readBuffer.get()
        if (!isValidServerId(serverId)) {
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }
        slave.slaveId = serverId
        val masterConfigMd5 = context.refreshMd5(conf._node.redoPath)
        val slaveConfigMd5 = ByteArray(16)
        slave.readBuffer.get(slaveConfigMd5)
        slave.webPort = slave.readBuffer.getInt()
        if (!Arrays.equals(masterConfigMd5, slaveConfigMd5)) {
            logger.error { Res.RedoSenderException_4 }
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }
        sendAgree(slave, SignalType.CONTROL_CONNECT)
    }

    /**
     * Comes in on a second socket from a slave already connected under the same id. That socket's
     * key is cancelled and its map entry removed, so the selector no longer reads it and it is not
     * counted as a slave. The socket is attached as the control slave's dataChannel, and the AGREE
     * goes out on the control channel. isAsync is cleared only for ids listed in synSlavesID.
     */
    private fun dealDataConnect(slave: SlaveNode) {
        val serverId = slave.readBuffer.get()
        val key = slave.key
        key?.cancel()
        slaves.remove(slave.controlChannel)
        val controlSlave = tryGetControlSlave(serverId) ?: throw Res.getRuntimeException(Res.RedoSenderException_3)
        if (conf._master.synSlavesID.contains(serverId)) {
            controlSlave.isAsync = false
        }
        controlSlave.dataChannel = slave.controlChannel
        sendAgree(controlSlave, SignalType.DATA_CONNECT)
    }

    private fun isValidServerId(serverId: Byte): Boolean {
        if (serverId == conf._node.serverID.toByte()) {
            logger.error { Res.format(Res.RedoSenderException_5, serverId) }
            return false
        }
        if (tryGetControlSlave(serverId)!= null) {
            logger.error { Res.format(Res.RedoSenderException_6, serverId) }
            return false
        }
        return true
    }

    /**
     * Opens the redo file from the slave's startLSN. If that fails the slave is closed; otherwise
     * a thread named after the slave id streams from it with this sender.
     */
    private fun startAsyncSlave(slave: SlaveNode) {
        OlapLogger.info { "启动异步复制结点 slave"+slave.slaveId }
        var logFile : TransferredRedoFile
        try {
            logFile = TransferredRedoFile(slave.startLSN, conf._node.redoPath, masterLSNContext)
        } catch (e: Throwable) {
            logger.error(e) { "启动异步复制结点slave" + slave.slaveId + "失败。" }
            closeSlave(slave)
            return
        }
        slave.asyThread = thread(name = "Async slave " + slave.slaveId,
                block = RedoSenderStartAsyncSlaveClosure3(slave, logFile, this))
    }

    /**
     * A sync slave must resume exactly at currentPage. An async slave may start at any earlier LSN
     * still inside the kept window of redoKeepSegments × 16 MiB, where 0 keeps everything.
     * Example: keep = 2 and currentPage = 100 MiB allow async starts from 68 MiB up to 100 MiB.
     */
    private fun dealStartStream(slave: SlaveNode) {
        val startLSN = slave.readBuffer.getLong()
        val isValidSync = !slave.isAsync
                && startLSN == masterLSNContext.currentPage
        OlapLogger.info { "slave.isAsync=${slave.isAsync},startLSN:${startLSN}, master.currentPage:${masterLSNContext.currentPage}" }
        val isRedoExist = conf._node.redoKeepSegments == 0 ||
                startLSN >= masterLSNContext.currentPage - conf._node.redoKeepSegments.toLong() * 16 * 1024 * 1024
        val isValidAsync = slave.isAsync
                && startLSN <= masterLSNContext.currentPage
                && isRedoExist
        if (!isValidSync && !isValidAsync) {
            sendDisAgree(slave, SignalType.START_STREAM)
            closeSlave(slave)
            return
        }
        sendAgree(slave, SignalType.START_STREAM)
        slave.startLSN = startLSN
        slave.ready = true
        // Resetting the ack time here makes keepAlive() measure timeouts from the stream start
        // rather than from the connect.
        slave.lastAckTime = System.nanoTime()
        if (slave.isAsync) {
            startAsyncSlave(slave)
        }
    }

    private fun dealEndStream(slave: SlaveNode) {
        val stopLSN = slave.readBuffer.getLong()
        slave.stopLSN = stopLSN
        sendAgree(slave, SignalType.END_STREAM)
        // A stop LSN of 0 closes the slave under its latch, so a concurrent sync() write cannot be
        // mid-flight; a non-zero value is only recorded.
        if (stopLSN == 0L) {
            slave.latch()
            closeSlave(slave)
            slave.unlatch()
        }
    }

    private fun dealRedoAck(slave: SlaveNode) {
        val lastPageAck = slave.readBuffer.getLong()
        slave.lastAckTime = System.nanoTime()
        slave.lastAck = lastPageAck
        slave.timeOutCount = 0
        // lastACKLSN only moves forward, and the ack-time statistic is closed only when it
        // advances.
        if (lastPageAck > masterLSNContext.lastACKLSN) {
            masterLSNContext.lastACKLSN = lastPageAck
            AckTimeStat?.setEnd(lastPageAck)
        }
    }

    /**
     * The single payload byte is consumed and ignored. The Transfering status is acted on later by
     * checkSwitch() in the run loop.
     */
    private fun dealSwitchToMaster(slave: SlaveNode) {
        slave.readBuffer.get()
        sendAgree(slave, SignalType.SWITCH_TO_MASTER)
        current.switchStatus(ReplicationStatus.Transfering)
    }

    private fun dealMasterCloseAck(slave: SlaveNode) {
        slave.readBuffer.getLong()
        closeSlave(slave)
        OlapLogger.info { "接收到master close ack,此时 slave个数" + slaves.size }
        // Once the last slave has acknowledged MASTER_CLOSE, this node converts itself to a slave.
        if (slaves.size == 0) {
            createThreadSwitchToSlave()
        }
    }

    private fun createThreadSwitchToSlave() {
        current.masterToSlave()
    }

    /**
     * Reply frame is [3][AGREE][requested signal], always sent on the control channel.
     */
    private fun sendAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        val len: Byte = 3
        slave.sendBuffer.put(len)
        val cmdType = SignalType.AGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    private fun sendDisAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        val len: Byte = 3
        slave.sendBuffer.put(len)
        val cmdType = SignalType.DISAGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    private fun sendKeepAlive(slave: SlaveNode) {
        slave.sendBuffer.clear()
        val len: Byte = 2
        slave.sendBuffer.put(len)
        val cmdType = SignalType.KEEP_ALIVE.code
        slave.sendBuffer.put(cmdType)
        sendSignal(slave)
    }

    /**
     * Length 10 is 1 + 1 + 8 bytes. The long is the LSN of the page before currentPage.
     */
    private fun sendMasterClose(slave: SlaveNode) {
        slave.sendBuffer.clear()
        val len: Byte = 10
        slave.sendBuffer.put(len)
        val cmdType = SignalType.MASTER_CLOSE.code
        slave.sendBuffer.put(cmdType)
        val lastPage = LSNUtil.prePageLSN(masterLSNContext.currentPage)
        slave.sendBuffer.putLong(lastPage)
        sendSignal(slave)
    }

    /**
     * Peeks the length byte without moving position. A length below 2 cannot hold even the signal
     * byte, so it throws, and read() closes the slave.
     */
    private fun hasCompleteSignal(buffer: ByteBuffer): Boolean {
        if (buffer.remaining() == 0) {
            return false
        }
        val len = buffer.get(buffer.position()).toInt()
        if (len < 2) {
            throw IllegalStateException("Invalid signal length: $len")
        }
        if (buffer.remaining() < len) {
            return false
        }
        return true
    }

    /**
     * Linear scan that returns the first entry with a matching id, or null.
     */
    private fun tryGetControlSlave(serverId: Byte): SlaveNode? {
        return slaves
                .filter { slave -> slave.value.slaveId == serverId }
                .map { slave -> slave.value }
                .firstOrNull()
    }

    /**
     * Called from outside the selector thread. The same redo.buffer is written to every ready sync
     * slave with a data channel; a failed write closes only that slave. writeBuffer() flips before
     * writing, so after one slave drains it the next flip restarts at 0 with the same limit. If no
     * slave was counted, the page is recorded as acknowledged at once.
     */
    fun sync(redo: RedoPage) {
        if (!isRunning) {
            return
        }
        var writeCount = 0
        for (slave in slaves) {
            if (slave.value.ready && !slave.value.isAsync) {
                try{
                slave.value.latch()
                    if (slave.value.dataChannel != null) {
                        writeBuffer(slave.value.dataChannel!!, redo.buffer)
                    }
                    writeCount++
                }catch (e: Exception){
                    closeSlave(slave.value)
                }finally {slave.value.unlatch()}
            }
        }
        if (writeCount == 0) {
            masterLSNContext.lastACKLSN = masterLSNContext.currentPage
            return
        }
        AckTimeStat?.setBegin(masterLSNContext.currentPage)
    }

    /**
     * Runs at most once a second. Each pass increments a ready slave's timeOutCount while its last
     * ack is over 5 s old, and closes the slave when the count exceeds 5. Example: acks stop at
     * t0, counting starts near t0 + 5 s, and the close comes on the sixth late pass, about t0 + 10
     * s. Closing waits until after the iteration and takes the slave's latch.
     */
    private fun keepAlive() {
        val now = System.nanoTime()
        if (now - lastKeepAliveTime > keepAliveIntervalNs) {
            val closeSlavesList = ArrayList<SlaveNode>()
            for (slave in slaves) {
                if (!slave.value.ready) {
                    continue
                }
                if (now - slave.value.lastAckTime > keepAliveTimeoutNs) {
                    slave.value.timeOutCount++
                    OlapLogger.info { "slave"+slave.value.slaveId +"连接超时"+slave.value.timeOutCount+'次' }
                    if (slave.value.timeOutCount > maxTimeOutCount) {
                        logger.warn { "slave"+ slave.value.slaveId + " 确定为超时" }
                        closeSlavesList.add(slave.value)
                        continue
                    }
                }
                if (now - lastKeepAliveTime > 2 * keepAliveIntervalNs) {
                    logger.warn { "send alive interval:" + (now - lastKeepAliveTime) }
                }
                sendKeepAlive(slave.value)
            }
            for (elem in closeSlavesList) {
                elem.latch()
                closeSlave(elem)
                elem.unlatch()
            }
            lastKeepAliveTime = now
        }
    }

    /**
     * All control replies go on the control channel. A write failure closes the slave instead of
     * propagating.
     */
    private fun sendSignal(slave: SlaveNode) {
        try {
            writeBuffer(slave.controlChannel, slave.sendBuffer)
        } catch (e: Exception) {
            closeSlave(slave)
        }
    }

    /**
     * MASTER_CLOSE goes to every slave once the status is Transfering and the workspace allows
     * switching.
     */
    private fun checkSwitch() {
        if (status == ReplicationStatus.Transfering && !isSwitching && current.canSwitch()) {
            isSwitching = true
            for (entry in slaves) {
                val slave = entry.value
                sendMasterClose(slave)
            }
        }
    }

    fun getReadySlaves(): ArrayList<String> {
        val readySlaves = ArrayList<String>()
        for (slave in slaves) {
            if (slave.value.ready) {
                readySlaves.add(slave.value.toString())
            }
        }
        return readySlaves
    }

    /**
     * The buffer must be in write mode, with position at the end of its data. On a non-blocking
     * channel this loops until every byte is written.
     */
    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        buffer.flip()
        while (buffer.hasRemaining()) {
            channel.write(buffer)
        }
    }

    internal fun closeSlave(slave: SlaveNode) {
        logger.warn { "关闭 slave"+ slave.slaveId + " 连接" }
        slaves.remove(slave.controlChannel)
        slave.close()
    }

    /**
     * The 1 s select timeout keeps keepAlive, checkSwitch and checkVip running with no traffic.
     * Each key is removed from the selected set before it is handled so it is not processed twice.
     * Any exception ends the loop, and finally closes every slave, the selector and the server
     * socket.
     */
    override fun run() {
        try{
            while (isRunning) {
                selector.select(selectTimeoutMs)
                val keys = selector.selectedKeys()
                keepAlive()
                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next()
                    keyIter.remove()
                    if (!key.isValid) {
                        continue
                    }
                    if (key.isAcceptable) {
                        accept(key)
                    }
                    if (key.isReadable) {
                        read(key)
                    }
                }
                checkSwitch()
                checkVip()
            }
        }
        catch (e: Exception){
            logger.error(e) { "发送线程 异常退出。" }
        }
        finally {
            for (slave in slaves) {
                slave.value.close()
            }
            selector.close()
            serverSocket.close()
        }
    }

    /**
     * A bind failure is rethrown with the port before the thread exists. lastVipTime is seeded so
     * the first VIP check is not treated as overdue.
     */
    override fun start() {
        try{serverSocket.bind(InetSocketAddress(conf._master.bindPort))}
        catch (ex : Exception){
            throw Res.getRuntimeException(Res.RedoSenderException_1, conf._master.bindPort)
        }
        isRunning = true
        serverSocket.register(selector, SelectionKey.OP_ACCEPT)
        lastVipTime = System.nanoTime()
        super.start()
    }

    /**
     * join() may wait up to one select timeout for the loop to notice the flag and run its
     * cleanup.
     */
    fun close() {
        isRunning = false
        join()
    }
}

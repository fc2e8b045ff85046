/*
 * Defines the one-byte signal codes exchanged between master and slave nodes. Codes 1 to 6 cover
 * connection, streaming, acknowledgement and switch requests, while 0x3f to 0x44 cover the data
 * channel, replies, shutdown and keep-alive. byteToSignalType turns a received byte back into its
 * constant and rejects any byte without a matching constant.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.Res

/**
 * 主从节点之间的信令类型
 */
enum class SignalType(val code: Byte) {
    /**
     * 控制通道连接请求
     */
    CONTROL_CONNECT(1),
    /**
     * 请求主节点开始推送日志
     */
    START_STREAM(2),
    /**
     * 结束日志推送
     */
    END_STREAM(3),
    /**
     * 反馈节点重做进度
     */
    REDO_ACK(4),
    /**
     * 切换为主节点
     */
    SWITCH_TO_MASTER(5),
    /**
     * 主节点关闭的应答
     */
    MASTER_CLOSE_ACK(6),
    /**
     * 数据通道连接请求, 数据通道接收事务日志
     */
    DATA_CONNECT(0x3f.toByte()),
    /**
     * 同意请求
     */
    AGREE(0x41.toByte()),
    /**
     * 不同意请求
     */
    DISAGREE(0x42.toByte()),
    /**
     * 主节点关闭
     */
    MASTER_CLOSE(0x43.toByte()),
    /**
     * 保持连接
     */
    KEEP_ALIVE(0x44.toByte());

    companion object {
        fun byteToSignalType(value: Byte): SignalType {
            return byteToSignalType(value.toInt())
        }

        /**
         * This mapping is written by hand, so every new constant needs a branch here as well.
         * Example: the byte 0x41 widens to 65 and maps to AGREE. Any unmatched value, including a
         * negative byte, throws the not-supported exception.
         */
        private fun byteToSignalType(value: Int): SignalType {
            return when (value) {
                1    -> CONTROL_CONNECT
                2    -> START_STREAM
                3    -> END_STREAM
                4    -> REDO_ACK
                5    -> SWITCH_TO_MASTER
                6    -> MASTER_CLOSE_ACK
                0x3f -> DATA_CONNECT
                0x41 -> AGREE
                0x42 -> DISAGREE
                0x43 -> MASTER_CLOSE
                0x44 -> KEEP_ALIVE
                else -> throw Res.getNotSupportedException(Res.SignalTypeException_1, value)
            }
        }
    }
}

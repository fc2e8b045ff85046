/*
 * Serializes redo records for inserts, updates, DDL commands, cube recovery and transaction status
 * into one fixed heap buffer, then hands the accumulated bytes to an IReplicationMaster. Each
 * record is a 14-byte header followed by content specific to its type. Insert and update reserve
 * the header space first and backfill it once the content length is known. After each add, a
 * buffer with 4096 bytes or less remaining is merged blocking; otherwise a single merge is
 * attempted. An accepted merge stores the master's returned LSN and clears the buffer, and
 * flushSyncSlaves later passes that LSN to the master's slave sync.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import kotlin.math.min
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * 本地重做日志缓冲，写入后合并到master
 */
class LocalRedo(private val master: IReplicationMaster) {

    companion object {
        /**
         * Free-space threshold: once remaining bytes drop to this or below, the add methods switch
         * from one merge attempt to a blocking forceMerge, which empties the buffer before the
         * next record is appended.
         */
        private const val maxRecordLen = 4096
    }

    private val buffer = ByteBuffer.allocate(8170)
    /**
     * Stays -1 until the master accepts a merge for the first time.
     */
    private var lastMergePageLSN: Long = -1//最新提交LSN

    //region write header
    /**
     * |type:3|length:13|cubeId:32|transactionId:64|
     */
    private fun writeRecordHead(target: ByteBuffer, position: Int, redoType: RedoType, length: Int, cubeId: Int, tid: Long): Int {
        // The length shares a 16-bit field with a 3-bit type, so it must fit in 13 bits (0..8191);
        // the 8170-byte buffer keeps every record body below that.
        require(length in 0..8191)
        // Absolute puts leave the buffer position untouched, so this overload can backfill a
        // header into a reserved slot after the content is written. Example: type code 1 and
        // length 20 give (1 shl 13) or 20 = 8212.
        target.putShort(position, ((redoType.code.toInt() shl 13) or (length)).toShort())
        target.putInt(position + 2, cubeId)
        target.putLong(position + 6, tid)
        return 2 + 4 + 8
    }

    /**
     * This variant writes at the current position and advances it by 14, for callers that know the
     * content length before writing.
     */
    private fun writeRecordHead(target: ByteBuffer, redoType: RedoType, length: Int, cubeId: Int, tid: Long): Int {
        require(length in 0..8191)
        target.putShort(((redoType.code.toInt() shl 13) or (length)).toShort())
        target.putInt(cubeId)
        target.putLong(tid)
        return 2 + 4 + 8
    }
//endregion

    //region write insert
    private fun writeKey(target: ByteBuffer, key: IDimensionKeys): Int {
        for (i in 0 until key.count)
            target.putInt(key.get(i))
        return key.count * 4
    }

    /**
     * |isDecode:1|index:4|length:11|
     */
    private fun writeRecordMeasureHead(target: ByteBuffer, decodeType: Boolean, index: Int, length: Int): Int {
        // Example: a 4-byte fixed value at index 3 packs to (3 shl 11) or 4 or 0x8000 = 0x9804.
        // The top bit marks the fixed form and is clear for encoder bytes.
        require(index in 0..15 && length in 0..0x7FF)
        target.putShort(if (decodeType) ((index shl 11) or (length) or 0x8000).toShort()
        else ((index shl 11) or (length)).toShort())
        return 2
    }

    private val encoder = Encoding()
    private val encodeContext = EncodeContext()
    private fun writeInsertMeasure(target: ByteBuffer, value: IMeasureValues): Int {
        var len = 0
        for (i in 0 until value.count) {
            // A negative raw means the encoder produced variable-length bytes in
            // encodeContext.current, with size encodeContext.len; otherwise a 4-byte int is
            // written. Null and undefined both become a 4-byte zero, so every measure index
            // appears in an insert.
            var raw = if ((value.get(i) !== undefined) && (value.get(i) != null))
                encoder.encode(value.get(i), encodeContext)
            else 0
            val length = if (raw < 0) encodeContext.len else 4
            len += writeRecordMeasureHead(target, raw >= 0, i, length)
            if (raw < 0) target.put(encodeContext.current, 0, length)
            else if ((value.get(i) !== undefined) && (value.get(i) != null)) {
                target.putInt(raw.setTrue(31))
            } else target.putInt(0)
            // len counts the 2-byte measure head plus the payload, although the length field in
            // the head holds only the payload.
            len += length
        }
        return len
    }

    private fun writeUpdateMeasure(target: ByteBuffer, value: IMeasureValues): Int {
        var len = 0
        for (i in 0 until value.count) {
            // Undefined measures are skipped entirely, so an update carries only changed indexes,
            // and a null is written as an explicit 4-byte zero.
            if (value.get(i) !== undefined) {
                var raw = if (value.get(i) == null) 0 else encoder.encode(value.get(i), encodeContext)
                val length = if (raw < 0) encodeContext.len else 4
                len += writeRecordMeasureHead(target, raw >= 0, i, length)
                if (raw < 0) target.put(encodeContext.current, 0, length)
                else if (value.get(i) == null) {
                    target.putInt(0)
                } else {
                    target.putInt(raw.setTrue(31))
                }
                len += length
            }
        }
        // An update with nothing to write is rejected rather than emitted with an empty measure
        // list.
        require(len > 0) { "all value is undefined" }
        return len
    }

    /**
     * |partitionid:32|keys|measures|
     */
    private fun writeInsertRecordContent(target: ByteBuffer, partitionId: Int, key: IDimensionKeys, value: IMeasureValues): Int {
        target.putInt(partitionId)
        var len = 4
        len += writeKey(target, key)
        len += writeInsertMeasure(target, value)
        return len
    }

    /**
     * |patitionid:32|index:32(max_len<2^32)|updateMeasure|
     */
    private fun writeUpdateRecordContent(target: ByteBuffer, partitionId: Int, index: Long, value: IMeasureValues): Int {
        target.putInt(partitionId)
        // The row index is stored in 32 bits; an index of 0xFFFF_FFFF or above raises a
        // not-supported exception.
        if (index < 0xFFFF_FFFFL) target.putInt(index.toInt()) else throw Res.getNotSupportedException(Res.LocalRedoException_1)
        var len = 8
        len += writeUpdateMeasure(target, value)
        return len
    }

    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, value: IMeasureValues): Boolean {
        val startIndex = buffer.position()
        // Skips 14 bytes for the header, which is backfilled by absolute position once the content
        // length is known.
        buffer.position(startIndex + 14)
        val length = writeInsertRecordContent(buffer, partitionId, key, value)
        writeRecordHead(buffer, startIndex, RedoType.INSERT, length, cubeId, tid)
        // With 4096 bytes or less left, merging blocks until the master accepts. Otherwise one
        // attempt is made, and a false result means the record stays buffered for a later merge.
        if (buffer.remaining() <= maxRecordLen) forceMerge()
        else return tryMerge()
        return true
    }

    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, index: Long, value: IMeasureValues): Boolean {
        val startIndex = buffer.position()
        buffer.position(startIndex + 14)
        val length = writeUpdateRecordContent(buffer, partitionId, index, value)
        writeRecordHead(buffer, startIndex, RedoType.UPDATE, length, cubeId, tid)
        if (buffer.remaining() <= maxRecordLen) forceMerge()
        else return tryMerge()
        return true
    }

    fun addDDLRecord(tid: Long, cubeId: Int, command: String): Boolean {
        // The command text is followed by a NUL byte, which is counted in the record length.
        val cmdBytes = "$command\u0000".toByteArray()
        // If the command does not fit in the space left after a header, it is split into METADATA
        // records, each sized to the free space and merged one by one. Example: 100 bytes
        // remaining and a 200-byte command give an 86-byte chunk, then a forced merge that clears
        // the buffer, then a 114-byte chunk.
        if (buffer.remaining() - 14 <= cmdBytes.size) {
            var i = 0
            while (i < cmdBytes.size) {
                val len = min(buffer.remaining() - 14, cmdBytes.size - i)
                writeRecordHead(buffer, RedoType.METADATA, len, cubeId, tid)
                buffer.put(cmdBytes, i, len)
                i += len
                forceMerge()
            }
        } else {
            writeRecordHead(buffer, RedoType.METADATA, cmdBytes.size, cubeId, tid)
            buffer.put(cmdBytes, 0, cmdBytes.size)
            if (buffer.remaining() <= maxRecordLen) forceMerge()
            else return tryMerge()
        }
        return true
    }

    fun addCubeRecoverRecord(tid: Long, cubeId: Int, cubeName: ByteArray, fileName: ByteArray) {
        val startIndex = buffer.position()
        // The length counts both names plus their two one-byte size prefixes, which is why each
        // name must be under 256 bytes.
        writeRecordHead(buffer, startIndex, RedoType.CubeRecover, cubeName.size + fileName.size + 2, cubeId, tid)
        buffer.position(startIndex + 14)
        require(cubeName.size < 256)
        buffer.put(cubeName.size.toByte())
        buffer.put(cubeName)
        require(fileName.size < 256)
        buffer.put(fileName.size.toByte())
        buffer.put(fileName)
        // Recovery records are always merged at once, and the call blocks until the master
        // accepts.
        forceMerge()
    }
    //endregion

    fun addTranStatusRecord(tid: Long, cubeId: Int, staus: TransactionStatus): Boolean {
        val startIndex = buffer.position()
        writeRecordHead(buffer, startIndex, RedoType.TranStatus, 1, cubeId, tid)
        buffer.position(startIndex + 14)
        buffer.put(staus.code)
        if (buffer.remaining() <= maxRecordLen) forceMerge()
        else return tryMerge()
        return true
    }

    private fun tryMerge(): Boolean {
        val mergePage = master.tryMerge(buffer)
        // A result of -1 means the master did not take the buffer; its contents stay in place and
        // later records append to them.
        if (mergePage == -1L) return false
        lastMergePageLSN = mergePage
        buffer.clear()
        return true
    }

    //ddl提交后,必须同步提交，阻塞调用
    fun forceMerge() {
        // An empty buffer has nothing to merge and leaves lastMergePageLSN unchanged.
        if (buffer.position() == 0) return
        var mergePage = master.tryMerge(buffer)
        while (mergePage == -1L) {
            // Polls the master every millisecond until it accepts, so the caller blocks for as
            // long as the master keeps refusing.
            Thread.sleep(1)
            mergePage = master.tryMerge(buffer)
        }
        lastMergePageLSN = mergePage
        buffer.clear()
    }

    fun flushSyncSlaves(): Long {
        forceMerge()
        // Slaves are synced only after some merge has produced an LSN; otherwise -1 is returned.
        if (lastMergePageLSN != -1L) master.syncSlaves(lastMergePageLSN)
        return lastMergePageLSN //返回到此时提交的进度
    }
}

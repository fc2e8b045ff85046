/*
 * Builds one log record in a pooled byte buffer. The record is the id in decimal, a '#', then a
 * JSON command and a line separator; for setOtherData it is the id prefix followed by another
 * cache's bytes or temp file. logData returns the buffer alone, or a list of the buffer and the
 * appended parts once other data has been added.
 */
package kd.bos.olapServer2.backup.sequenceLog

import com.fasterxml.jackson.core.io.NumberOutput

import java.nio.ByteBuffer

import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

internal open class LogMessage {
    private var _cmdData: ByteBuffer = BigStreamCache.getOrCreateByteBuffer()
    private val numberCache = ByteArray(32)
    val cmdData: ByteBuffer
        get() = this._cmdData

    val logData: Any
        get() = this._logData ?: this._cmdData

    fun setCommand(id: Long, cmd: CommandInfo?) {
        if (cmd == null) {
            // A null command leaves the buffer empty rather than writing anything.
            _cmdData.limit(0)
        } else {
            _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
                val offset = NumberOutput.outputLong(id, numberCache, 0)
                // For id 42, outputLong writes two digits and returns 2, so '#' lands at index 2
                // and three bytes are written; 32 bytes fit any long.
                numberCache[offset] = jin
                stream.write(numberCache, 0, offset + 1)
                JsonHelper.mapper.writeValue(stream, cmd)
                stream.write(lf)
            }
        }
    }

    fun setCommand(id: Long, cmd: String): Unit { _cmdData = commandToByteBuffer(_cmdData, id, cmd) }

    fun setOtherData(id: Long, otherData: BigStreamCache): Unit {
        _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
            val offset = NumberOutput.outputLong(id, numberCache, 0)
            numberCache[offset] = jin
            stream.write(numberCache, 0, offset + 1)
        }
        (otherData.tryGetInMemoryByteBuffer() as Any? ?: otherData.tryGetTempFile())?.also {
            addLogData(it)
            addLogData(twoLF)
        }
    }

    private var _logData: MutableList<Any>? = null
    private fun addLogData(value: Any): Unit {
        (_logData ?: mutableListOf<Any>(_cmdData).also { _logData = it }).add(value)
    }

    companion object {
        private val jin = ('#'.toByte())
        private val lf = System.lineSeparator()?.toByteArray() ?: ByteArray(0)
        private val twoLF = lf + lf
        internal fun commandToByteBuffer(cache: ByteBuffer?, id: Long, cmd: String): ByteBuffer {
            return RecycledByteArrayOutputStream.writeTo(cache) { stream ->
                stream.write(id.toString()
                    .plus('#')
                    .plus(cmd)
                    .plus(System.lineSeparator()).toByteArray())
            }
        }
    }
}

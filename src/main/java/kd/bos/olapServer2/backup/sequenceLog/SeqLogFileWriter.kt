/*
 * Appends command payloads to a log file. It accepts byte arrays, ByteBuffers, whole files, or
 * iterables of any of these. Byte arrays go through the stream, and buffers and files go through
 * its FileChannel.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.safeInputStream

class SeqLogFileWriter(file: File): Closeable
{
    private val output = FileOutputStream(file, true)
    private val channel = output.channel

    fun write(cmdData: Any)
    {
        when (cmdData)
        {
            is ByteBuffer ->  write(cmdData)
            is Iterable<*> -> write(cmdData)
            is File ->        write(cmdData)
            is ByteArray ->       write(cmdData)
            else -> throw NotSupportedException()
        }
    }

    private fun write(items: Iterable<*>)
    {
        for (item in items)
            // Each non-null item is typed as Any, so it goes back through the public write and is
            // dispatched again, which also handles nested iterables. Null items are skipped.
            if (item != null) write(item)
    }

    private fun write(value: ByteArray)
    {
        output.write(value)
    }

    private fun write(value: ByteBuffer)
    {
        this.channel.write(value)
        // After writing, the buffer is handed back to BigStreamCache.
        BigStreamCache.release(value)
    }

    private fun write(file: File)
    {
        val length = file.length()
        file.safeInputStream().use{
            // Copies length bytes from the source file to the channel's current position, which
            // for an append stream is the file end. The source file is deleted afterwards.
            this.channel.transferFrom(it.channel, this.channel.position(), length)
        }
        file.delete()
    }

    fun flush()
    {
        output.flush()
    }

    override fun close()
    {
        this.channel.close()
        output.close()
    }
}

/*
 * Streams a query result as UTF-8 JSON to an output stream. writeHead writes the serialized select
 * metadata and then the dataValues key; each writeRow hands off to the subclass's writeCore and
 * counts the row. writeEnd reports that count to the command context, if there is one, and
 * flushes. writeHead requires state 1 and every writer slot to be filled, and it must run before
 * any row is written.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream
import java.io.OutputStreamWriter
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.performanceStatistics.CommandExecuteState
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal abstract class AbstractQueryJsonWriter<TMetadata, TD, TM>(
    private val selectMetadata: TMetadata,
    protected val dimensions: ArrayList<TD>,
    protected val measures: ArrayList<TM>,
    outputStream: OutputStream) : IQueryJsonWriter
{
    // Holds one slot per dimension plus one per measure. Subclasses fill the slots, and writeHead
    // fails if any slot is still null.
    protected val writers: Array<ISelectFieldWriter?> = arrayOfNulls(dimensions.size + measures.size)
    protected val outputWriter = OutputStreamWriter(outputStream, "UTF-8")
    protected var state: Int = 0
    // Holds the non-null copy made by checkWriter. rowWriters reads it, so rows can only be
    // written after writeHead has succeeded.
    private var filledWriters: Array<ISelectFieldWriter?>? = null
    private var selectCount = 0
    val commandContext = OlapContext.tryGetContext(CommandContext::class.java)

    override fun writeHead() {
        commandContext?.setTimeState(CommandExecuteState.waitingQueryLock)
        require(state == 1)
        checkWriter()
        val json = JsonHelper.mapper.writeValueAsString(selectMetadata)
        outputWriter.write(json)
        // Appends a line separator and the dataValues key right after the metadata JSON, so the
        // rows written afterwards follow this key.
        outputWriter.write(dataValues)
        state = 2
        commandContext?.setState(CommandExecuteState.enterQueryLock, 0L)
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock)
        commandContext?.setTimeState(CommandExecuteState.enterWriteLock)
    }
    @Suppress("UNCHECKED_CAST") protected val rowWriters get() = filledWriters!! as Array<ISelectFieldWriter>
    
    private fun checkWriter() {
        val length = writers.size
        val writers = arrayOfNulls<ISelectFieldWriter>(length)
        for (i in 0 until length)
        {
            // Throws on the first null slot, so filledWriters is assigned only when every slot
            // holds a writer.
            val w = this.writers[i] ?: throw Res.getRuntimeException(Res.QueryJsonWriterException_1)
            writers[i] = w
        }
        filledWriters = writers
    }

    override fun writeRow()
    {
        writeCore()
        selectCount++
    }

    protected abstract fun writeCore()

    // Returns the position of the first element that matches. For example, [a, b, b] with the
    // predicate "equals b" gives 1. If nothing matches, an index-out-of-bounds exception is
    // thrown.
    protected fun <E> getIndex(list: ArrayList<E>, findFun: (E) -> Boolean): Int {
        return (0 until list.size)
            .filter { findFun(list[it]) }
            .firstOrNull()
            ?: throw Res.getIndexOutOfBoundsException(Res.CommonException_3)
    }

    override fun writeEnd() {
        commandContext?.setState(CommandExecuteState.resultCount, selectCount.toLong())
        commandContext?.setTimeState(CommandExecuteState.enterWriteLock)
        // OutputStreamWriter buffers its output, so nothing reaches the stream until this flush.
        // The stream itself is left open.
        outputWriter.flush()
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }

    companion object {
        private val dataValues = "${System.getProperty("line.separator")}\"dataValues\":"
    }
}

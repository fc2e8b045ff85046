/*
 * Base for entries that group other sequence log entries and read them as one stream. getEntries
 * loads the children from getEntriesCore once, sorts them by start and caches them. start and end
 * come from the first and last child. read keeps the children that cover the requested version or
 * begin after it, and chains their readers in order through JoinReader.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable

import kd.bos.olapServer2.tools.Res

/**
 * 定义顺序日志文件的容器的内容，这些内容全是顺序日志项。
 */
public abstract class SeqLogContainerEntry<T : SeqLogEntry>(setting: SeqLogSetting) :
    SeqLogEntry(setting) {

    /**
     * Null means the children have not been loaded yet.
     */
    private var _entries: Array<T>? = null

    override val start: Long
        get() {
            val entries = getEntries()
            // An empty container reports 0 for both start and end.
            return if (entries.isEmpty()) 0 else entries[0].start
        }

    override val end: Long
        get() {
            val entries = getEntries()
            // end is taken from the child with the largest start, not from the largest end among
            // all children.
            return if (entries.isEmpty()) 0 else entries[entries.size - 1].end
        }

    public fun getEntries(): Array<T> {
        if (_entries == null) {
            _entries = getEntriesCore()
            if (_entries!!.size > 1) {
                _entries!!.sortBy { it.start }
            }
        }

        return _entries!!
    }

    /**
     * The array is stored as given, without sorting. start, end and read all depend on it being in
     * start order.
     */
    public fun resetEntries(newEntries: Array<T>) {
        this._entries = newEntries
    }

    protected abstract fun getEntriesCore(): Array<T>

    public final override fun read(version: Long): ISeqLogReader {

        // For example, with children [1,10], [11,20] and [21,30] and a version of 15, the first is
        // dropped. The second is kept because 11 < 15 <= 20. The third is kept because its start
        // is not below 15.
        val iters = getEntries().filter {
            if (it.start < version) {
                version <= it.end && it.start <= version
            }
            else {
                true
            }
        }.map { it.read(version) }
        return JoinReader(iters)
    }

    private class JoinReader(private val readers: List<ISeqLogReader>) : ISeqLogReader {

        private var index = 0
        /**
         * This is null when no child matched, so hasNext returns false at once.
         */
        private var curReader: ISeqLogReader? = if (readers.isNotEmpty()) readers[index] else null

        override fun hasNext(): Boolean {
            if (curReader == null) {
                return false
            }

            if (curReader!!.hasNext()) {
                return true
            }

            // When the current reader is exhausted, the next one is taken and hasNext recurses, so
            // readers with no data are skipped.
            curReader = if (index < readers.size - 1) {
                readers[++index]
            }
            else {
                null
            }

            return hasNext()
        }

        /**
         * next does not advance to another reader. It relies on hasNext having moved to a reader
         * that still has data.
         */
        override fun next(): String {
            if (curReader != null) {
                return curReader!!.next()
            }
            else {
                throw Res.getRuntimeException(Res.CommonException_9)
            }
        }

        /**
         * Every reader is closed, including exhausted ones, but only if it implements Closeable.
         */
        override fun close() {
            for (reader in readers) {
                if (reader is Closeable) {
                    reader.close()
                }
            }
        }

        fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }

}

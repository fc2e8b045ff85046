/*
 * Maps a file into memory and serves buffers from its newest mapping, growing that mapping when a
 * request reaches past its end. map returns EmptyByteBuffer for size zero; otherwise it takes a
 * MappedFileDatabase, created if needed by mapCore under the object lock, and calls create on it.
 * Each mapping's SafeHandle is kept in _safeHandles until close. Superseded databases release
 * their own handle in finalize.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.Res

internal class MappedFile(val filePath: String) : IMappedResource, java.io.Closeable {
    private var _accessFile : java.io.RandomAccessFile? = null
    private val _safeHandles : MutableList<SafeHandle> = ArrayList<SafeHandle>()
    @Volatile
    private var _lastDb: MappedFileDatabase? = null
    @Volatile
    private var _maxMappedCapacity : Long = 0

    val maxMappedCapacity : Long get() = this._maxMappedCapacity

    override fun map(position: Long, size: Long, isReadOnly: Boolean, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)
        if (size == 0L)
            return EmptyByteBuffer

        // Math.addExact throws ArithmeticException if position + size overflows a Long.
        val capacity = Math.addExact(position, size)
        val lastDb = _lastDb
        if (lastDb != null && capacity <= lastDb.capacity)
            lastDb.create(position, size, isReadOnly, byteOrder)

        // _lastDb is read again under the lock because another thread may already have grown it,
        // which avoids mapping twice.
        val database = synchronized(this) {
            val lastItem = _lastDb
            when {
                lastItem == null || capacity > lastItem.capacity -> mapCore(position + size, isReadOnly)
                else -> lastItem
            }
        }

        return database.create(position, size, isReadOnly, byteOrder)
    }

    private enum class MapMode(val value: Int) {
        READ_ONLY(0),
        READ_WRITE(1),
        PRIVATE(2),
    }

    /**
     * For a read-only request on a non-empty file, the whole current file is mapped and the
     * request fails if it needs more. Otherwise the file is first extended to the rounded size
     * when that exceeds its length.
     */
    private fun mapCore(size: Long, isReadOnly: Boolean): MappedFileDatabase {
        require(size >= 0)

        // The file is opened "rw" once and reused for every later mapping.
        val rf: java.io.RandomAccessFile = if (_accessFile == null) java.io.RandomAccessFile(this.filePath, "rw").also { _accessFile = it } else _accessFile!!
        val fileLength = rf.length()
        val modeAddress: Long
        var capacity: Long = 0
        // The channel is always mapped read-write; read-only access is enforced only by the buffer
        // class that create chooses.
        val mode = MapMode.READ_WRITE.value
        // For example, with a 10000-byte file, a read-only size of 12000 throws, while 8000 maps
        // all 10000 bytes.
        if (isReadOnly && fileLength > 0L) {
            if (size > fileLength)
                throw Res.getNotSupportedException(Res.MappedFileException_1, this.filePath, size, fileLength)
            capacity = fileLength
        } else {
            capacity = Math.max(Bits.roundTo4096(size), fileLength)
            if (capacity > fileLength)
                rf.setLength(capacity)
        }

        // the reflected map method returns the base address of the mapped region
        modeAddress = if (capacity != 0L)
            Bits.mapMethod.invoke(rf.channel, mode, 0, capacity) as Long
        else
            -1L

        // Handles that are already closed, such as those released by a finalizer, are dropped
        // before the new one is recorded.
        this._safeHandles.removeIf { it.isClosed }
        val handle = SafeHandle.createFileSafeHandle(modeAddress, capacity)
        this._safeHandles.add(handle)
        val db = MappedFileDatabase(handle)
        this._lastDb = db
        // The maximum only ever grows, even if a later mapping is smaller.
        this._maxMappedCapacity = Math.max(capacity, this._maxMappedCapacity)
        return db
    }

    @Throws(java.io.IOException::class)
    fun force() {
        this._accessFile?.channel?.force(true)
    }

    override fun delete() {
        this.close()
        fileSafeConstructor(this.filePath).delete()
    }

    /**
     * Holding the lock keeps close from racing with mapCore. Clearing _lastDb makes isFree report
     * true afterwards.
     */
    override fun close() {
        synchronized(this) {
            for (handle in this._safeHandles) {
                handle.close()
            }
            this._safeHandles.clear()

            this._lastDb = null

            this._accessFile?.close()
        }
    }

    override fun isFree() : Boolean {
        return this._lastDb == null
    }

    override fun toString(): String =
        "filePath: " + this.filePath

    private class MappedFileDatabase internal constructor(safeHandle: SafeHandle) : MappedDatabase(safeHandle) {
        /**
         * This frees a mapping's handle once its database is no longer reachable.
         */
        protected fun finalize() {
            this.safeHandle.close()
        }
    }
}

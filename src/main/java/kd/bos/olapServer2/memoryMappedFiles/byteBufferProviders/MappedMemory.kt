/*
 * Provides the same map contract as MappedFile, backed by one native memory block instead of a
 * file. The block is allocated zero-filled with unsafe and grown by reallocation, and each growth
 * replaces _lastDb with a new MappedMemoryDatabase. Buffers are views created on the current
 * database. close frees the block once and clears _lastDb.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

import jdk.internal.misc.VM

internal class MappedMemory : IMappedResource, java.io.Closeable {
    @Volatile
    private var _lastDb: MappedMemoryDatabase? = null

    override fun map(position: Long, size: Long, isReadOnly: Boolean, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)
        if (size == 0L)
            return EmptyByteBuffer

        val capacity = Math.addExact(position, size)
        val lastDb = this._lastDb
        if (lastDb != null && capacity <= lastDb.capacity)
            lastDb.create(position, size, isReadOnly, byteOrder)

        // The state is checked again under the lock so that concurrent callers grow the block only
        // once.
        return synchronized(this) {
            var database = this._lastDb
            if (database == null || capacity > database.capacity) {
                // An extra page is added when direct memory is page-aligned, and the size is at
                // least 1. For example, a capacity of 100 without alignment allocates 100 bytes.
                val allocSize = Math.max(1L, capacity + if (VM.isDirectMemoryPageAligned()) Bits.pageSize else 0)
                val address: Long
                if (database == null) {
                    address = Bits.unsafe.allocateMemory(allocSize)
                    Bits.unsafe.setMemory(address, allocSize, 0.toByte())
                }
                else {
                    // grow the block and zero only the newly added tail
                    address = Bits.unsafe.reallocateMemory(database.address, allocSize)
                    Bits.unsafe.setMemory(address + database.capacity, allocSize - database.capacity, 0.toByte())
                    // The old handle is closed because reallocateMemory may move the block,
                    // leaving its address stale.
                    database.close()
                }

                database = MappedMemoryDatabase(SafeHandle.createMemorySafeHandle(address, allocSize))
                this._lastDb = database
            }

            database.create(position, size, isReadOnly, byteOrder)
        }
    }

    override fun delete() {
        this.close()
    }

    override fun close() {
        val database = this._lastDb
        if (database != null) {
            // This check ensures the block is freed only while its handle is still open.
            if (!database.isClosed) {
                database.close()
                Bits.unsafe.freeMemory(database.address)
            }
            this._lastDb = null
        }
    }

    override fun toString(): String =
        "Memory(" + this.capacity + ')'

    override fun isFree() : Boolean {
        return this._lastDb == null
    }

    /**
     * The capacity is 0 until the first map call allocates memory.
     */
    public val capacity: Long get() {
        return this._lastDb?.capacity ?: 0L
    }

    private inner class MappedMemoryDatabase internal constructor(safeHandle: SafeHandle) : MappedDatabase(safeHandle) {
        fun close() {
            this.safeHandle.close()
        }
    }
}

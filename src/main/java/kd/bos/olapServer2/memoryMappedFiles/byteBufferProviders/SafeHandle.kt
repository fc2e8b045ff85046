/*
 * A handle that owns a raw address range and frees it once on close. close checks the flag without
 * a lock first, then checks again under synchronized, so closeCore runs at most once. The
 * factories choose the kind: file handles unmap their range, while memory handles do nothing on
 * close.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

internal abstract class SafeHandle private constructor(val address:Long, val capacity:Long):Closeable {
    private  var _isClosed = false
    val isClosed:Boolean
        get() = this._isClosed

    override fun close() {
        if (this._isClosed) return
        // The second check inside the lock stops two threads that both passed the first check from
        // running closeCore twice.
        synchronized(this) { if (!this._isClosed) {
            this._isClosed = true
            this.closeCore()
        } }
    }

    protected abstract fun closeCore()

    companion object {
        fun createFileSafeHandle( address:Long,  capacity:Long): SafeHandle {
            return MappedFileHandle(address, capacity)
        }

        fun createMemorySafeHandle( address:Long,  capacity:Long): SafeHandle {
            return MappedMemoryHandle(address, capacity)
        }
    }

    private class MappedFileHandle(address:Long, capacity:Long) :
        SafeHandle(address, capacity) {
        override fun closeCore() {
            // Negative addresses are never passed to unmap. Bits.unmapMethod is called
            // reflectively with a null receiver, so it is used as a static method.
            if (this.address >= 0) {
                Bits.unmapMethod.invoke(null, this.address, this.capacity)
            }
        }
    }

    private class MappedMemoryHandle(address:Long, capacity:Long) :
        SafeHandle(address, capacity) {
        /**
         * Closing a memory handle only sets the flag and frees nothing.
         */
        override fun closeCore() {}
    }
}

/*
 * A writable byte heap: add stores the first newLength bytes and returns a Long, and remove takes
 * an offset and a length; snapshots come from ISnapshotSource.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

interface IMutableHeapByteContainer : ISnapshotSource<IImmutableHeapByteContainer>, IRecycle {
    fun add(newValue: ByteArray, newLength: Int): Long
    fun remove(byteOffset:Long ,length:Int)
}

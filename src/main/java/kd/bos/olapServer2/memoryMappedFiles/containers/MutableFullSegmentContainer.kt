/*
 * Exposes a dynamic byte buffer resource as one whole region with no page or segment bookkeeping.
 * Its snapshot is simply the resource's current content buffer, and resize forwards to the
 * resource and then raises updated.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class MutableFullSegmentContainer(private val res: IDynamicByteBufferResource) : IMutableFullSegmentContainer {
    /**
     * There is no SnapshotCreator here, so this list is owned and raised directly by resize.
     */
    override val updated: EventHandlerList<Any, EventArgs> = EventHandlerList()
    
    override val immutableObject: IByteBuffer get() {
        return res.contentBuffer
    }

    override val contentBuffer: IByteBuffer
        get() = res.contentBuffer

    override fun resize(minSize: Long): IByteBuffer {
        val buffer = res.resize(minSize)
        updated.invoke(this, EventArgs.Default)
        return buffer
    }
}

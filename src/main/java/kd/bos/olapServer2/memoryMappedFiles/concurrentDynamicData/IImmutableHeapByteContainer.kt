/*
 * A read-only heap view: get copies the value at offset into ctx.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

interface IImmutableHeapByteContainer {

    fun get(offset: Long, len: Int, ctx: EncodeContext)
}

/*
 * A snapshot source with gc whose allot takes no size and whose release takes a byte offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

public interface IMutableFixedSegmentContainer : ISnapshotSource<IImmutableSegmentContainer>, IRecycle {
    public fun allot(): Long;

    public fun release(byteOffset: Long);
}

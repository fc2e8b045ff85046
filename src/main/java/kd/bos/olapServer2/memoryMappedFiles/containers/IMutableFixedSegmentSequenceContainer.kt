/*
 * A snapshot source with gc that allots a block by byte size and resizes one given its old offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

public interface IMutableFixedSegmentSequenceContainer : ISnapshotSource<IImmutableSegmentContainer>, IRecycle {
    public fun allot(byteSize: Long): Long;

    public fun resize(oldByteOffset: Long, newByteSize: Long): Long
}

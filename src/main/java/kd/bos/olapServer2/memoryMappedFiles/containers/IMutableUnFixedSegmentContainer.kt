/*
 * A snapshot source whose allot takes a byte size and returns a Long.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

public interface IMutableUnFixedSegmentContainer : ISnapshotSource<IImmutableSegmentContainer> {
    public fun allot(byteSize: Long): Long
}

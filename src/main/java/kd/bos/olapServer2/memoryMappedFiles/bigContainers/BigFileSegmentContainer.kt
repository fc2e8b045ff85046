/*
 * Concrete multi-file container for segment containers. Its snapshot wraps the children's
 * immutableObject values in an ImmutableBigContainer, and its create opens a child for each
 * existing file through the parent's helper.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

/**
 * 由多个文件的分段容器组成的容器，只读快照按全局字节偏移（文件序号+文件内偏移）取分段
 */
class BigFileSegmentContainer<TContainer : ISnapshotSource<IImmutableSegmentContainer>>(
    fileProvider: IBigListFileProvider,
    getOrAddContainerCore: (FileEntry) -> TContainer,
    containers: Array<out TContainer?>
) : BigFileContainer<IImmutableSegmentContainer, TContainer>(fileProvider, getOrAddContainerCore, containers) {

    override fun createImmutableContainer(): IImmutableSegmentContainer {
        // Runs under the parent's lock on first read, after every child update and after each new
        // file, so it always picks up the children's current snapshots.
        return ImmutableBigContainer(getContainerSnapshotArray { it.immutableObject })
    }

    companion object {
        fun <TContainer : ISnapshotSource<IImmutableSegmentContainer>> create(
            fileProvider: IBigListFileProvider,
            getOrAddContainerCore: (FileEntry) -> TContainer
        ): BigFileSegmentContainer<TContainer> {
            // The trailing lambda is the creator, so this call resolves to the createByContainers
            // overload, which needs no reified type.
            return BigFileContainer.create(fileProvider, getOrAddContainerCore) {
                BigFileSegmentContainer(fileProvider, getOrAddContainerCore, it)
            }
        }
    }
}

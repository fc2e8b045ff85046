/*
 * Builds a read-only snapshot that spans every file of a multi-file byte heap. The class plugs
 * into BigFileContainer, which keeps one container per file in _containers.
 * createImmutableContainer takes each present container's immutableObject and wraps them all in
 * ImmutableBigHeapByteContainer, which routes each read by file index. The companion create hands
 * this constructor to BigFileContainer.create as the factory, so callers get the snapshot logic
 * without building the class themselves.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigFileContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.FileEntry
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.IBigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

class BigFileHeapByteContainer<TContainer : ISnapshotSource<IImmutableHeapByteContainer>>(
    fileProvider: IBigListFileProvider,
    getOrAddContainerCore: (FileEntry) -> TContainer,
    containers: Array<TContainer?>
) : BigFileContainer<IImmutableHeapByteContainer, TContainer>(fileProvider, getOrAddContainerCore, containers) {
    override fun createImmutableContainer(): IImmutableHeapByteContainer {
        // The array reference is read once, so the snapshot's size and its entries come from the
        // same array.
        val containers = _containers
        // Missing files stay null in the snapshot array
        val sources = Array<IImmutableHeapByteContainer?>(containers.size) { i ->
            (containers[i] as ISnapshotSource<IImmutableHeapByteContainer>?)?.immutableObject
        }

        return ImmutableBigHeapByteContainer(sources)
    }

    companion object {
        fun <TContainer : ISnapshotSource<IImmutableHeapByteContainer>> create(
            fileProvider: IBigListFileProvider,
            getOrAddContainerCore: (FileEntry) -> TContainer
        ): BigFileContainer<IImmutableHeapByteContainer, TContainer> {
            return BigFileContainer.create(fileProvider, getOrAddContainerCore) {
                BigFileHeapByteContainer(fileProvider, getOrAddContainerCore, it)
            }
        }
    }
}

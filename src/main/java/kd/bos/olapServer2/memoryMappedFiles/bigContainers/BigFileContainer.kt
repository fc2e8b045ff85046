/*
 * Holds one child container per file, indexed by file number, plus a cached read-only snapshot
 * built from all the children. A child's updated event and createContainer both rebuild the
 * snapshot under this object's lock, then raise this container's updated after leaving the lock.
 * Readers use immutableContainer, which is built on first read if nothing has built it yet. The
 * create helpers open a child for each existing file before the subclass is built, and leave gaps
 * as null slots.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

/**
 * 由多个文件组成的容器：每个文件一个子容器，下标为文件序号
 * 子容器的快照变化或新增文件时，重新生成整体的只读快照并触发updated
 */
abstract class BigFileContainer<TImmutable, TContainer : ISnapshotSource<*>>(
    private val fileProvider: IBigListFileProvider,
    private val getOrAddContainerCore: (FileEntry) -> TContainer,
    containers: Array<out TContainer?>
) : FileContainer<TContainer>(containers as Array<TContainer?>) {

    /**
     * Raised with this container as the sender after every snapshot rebuild.
     */
    val updated: EventHandlerList<Any, EventArgs> = EventHandlerList()

    /**
     * Volatile so a reader that skips the lock still sees a fully built snapshot published by
     * another thread.
     */
    @Volatile
    private var _immutableContainer: TImmutable? = null

    /**
     * Kept in one field so the same function instance is registered on every child.
     */
    private val onContainerUpdated: (Any, EventArgs) -> Unit = { _, _ -> update() }

    /**
     * Null slots, meaning file numbers with no container, get no handler.
     */
    init {
        for (container in containers) {
            if (container != null) {
                container.updated += onContainerUpdated
            }
        }
    }

    /**
     * 由各子容器的快照组成的只读容器
     */
    protected abstract fun createImmutableContainer(): TImmutable

    val immutableContainer: TImmutable
        get() = _immutableContainer ?: synchronized(this) {
            _immutableContainer ?: createImmutableContainer().also { _immutableContainer = it }
        }

    private fun update() {
        // The snapshot is rebuilt right away rather than cleared, so the next reader gets the
        // children's latest state without building it.
        synchronized(this) {
            _immutableContainer = createImmutableContainer()
        }
        // Raised outside the lock, so handlers that read immutableContainer or call back into this
        // object do not run while it is held.
        updated(this, EventArgs.Default)
    }

    /**
     * 新增一个文件及其子容器
     */
    fun createContainer(): Pair<FileIndex, TContainer> {
        // Number allocation, child creation, slot insert, subscription and rebuild happen as one
        // locked step, so a concurrent child update cannot build a snapshot that is missing the
        // new file.
        val result = synchronized(this) {
            val fileEntry = fileProvider.increment()
            val container = getOrAddContainerCore(fileEntry)
            add(fileEntry.fileIndex.intIndex, container)
            // Subscribing after add means the child's own events rebuild a snapshot that already
            // contains it.
            container.updated += onContainerUpdated
            _immutableContainer = createImmutableContainer()
            Pair(fileEntry.fileIndex, container)
        }
        updated(this, EventArgs.Default)
        return result
    }

    companion object {
        /**
         * 按已有的文件创建子容器（数组类型为TContainer），再由creator创建容器
         */
        inline fun <TImmutable, reified TContainer : ISnapshotSource<*>, R : BigFileContainer<TImmutable, TContainer>> create(
            fileProvider: IBigListFileProvider,
            creator: (Array<TContainer>) -> R,
            getOrAddContainerCore: (FileEntry) -> TContainer
        ): R {
            val fileEntries = fileProvider.files
            // The array length is the last file number + 1, and 0 when there are no files. For
            // files 0, 1 and 2 the length is 3.
            val array = arrayOfNulls<TContainer>(fileEntries.lastOrNull()?.let { it.fileIndex.intIndex + 1 } ?: 0)
            for (fileEntry in fileEntries) {
                array[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }
            // With TContainer reified, the array's element type is TContainer; the cast passes
            // even if a slot is null.
            @Suppress("UNCHECKED_CAST")
            return creator(array as Array<TContainer>)
        }

        /**
         * 按已有的文件创建子容器（数组类型为ISnapshotSource），再由creator创建容器
         */
        @JvmName("createByContainers")
        fun <TImmutable, TContainer : ISnapshotSource<*>, R : BigFileContainer<TImmutable, TContainer>> create(
            fileProvider: IBigListFileProvider,
            getOrAddContainerCore: (FileEntry) -> TContainer,
            creator: (Array<TContainer?>) -> R
        ): R {
            val fileEntries = fileProvider.files
            // Without a reified type the array is built as ISnapshotSource and passed on as
            // nullable TContainer slots.
            val array = arrayOfNulls<ISnapshotSource<*>>(fileEntries.lastOrNull()?.let { it.fileIndex.intIndex + 1 } ?: 0)
            for (fileEntry in fileEntries) {
                array[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }
            @Suppress("UNCHECKED_CAST")
            return creator(array as Array<TContainer?>)
        }
    }
}

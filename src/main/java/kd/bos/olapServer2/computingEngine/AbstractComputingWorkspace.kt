/*
 * Owns the buffer provider and temporary cube storage for one parallel computation. It also tracks
 * every per-thread resource handed out by createComputingResource, so one close releases the
 * resources first and then the provider. Subclasses supply only createThreadResource.
 */
package kd.bos.olapServer2.computingEngine

import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

/**
 * 用于控制立方体并行运算资源的创建与销毁
 *
 * 由于 TResource 仅用于使用，而不负责创建，泛型中可以不用约定创建方法
 */
abstract class AbstractComputingWorkspace<TResource : Closeable>(
    cube: Cube,
    resourcePool: ByteBufferResourcePool
) : Closeable {

    protected val bufferProvider: CachedByteBufferProvider = CachedByteBufferProvider(resourcePool)
    /**
     * Shares the cached provider whose buffers close releases.
     */
    val tempCubeStorage: TempCubeStorage = TempCubeStorage(cube, bufferProvider as IByteBufferProvider)

    /**
     * A concurrent queue lets several threads register resources at once; loadedResources iterates
     * it weakly consistently.
     */
    private val _resources: ConcurrentLinkedQueue<TResource> = ConcurrentLinkedQueue()

    /**
     * 创建线程资源，并添加到资源缓存中
     */
    fun createComputingResource(): TResource {
        val res = createThreadResource()
        _resources.offer(res)
        return res
    }

    /**
     * 用于创建线程资源
     */
    protected abstract fun createThreadResource() : TResource

    /**
     * 返回全部已创建的线程资源
     */
    val loadedResources: Iterator<TResource>
        get() = _resources.iterator()

    protected val resourceCount: Int
        get() = _resources.size

    private var _isClosed = false
    val isClosed: Boolean
        get() = _isClosed

    /**
     * 用于释放计算资源、关闭、销毁
     */
    override fun close() {
        // The flag makes a repeated close a no-op; if a resource's close throws, the flag stays
        // unset and the remaining resources and provider stay open.
        if (!_isClosed) {
            _resources.forEach { elem -> elem.close() }
            bufferProvider.close()
            _isClosed = true
        }
    }
}

package kd.bos.olapServer2.storages

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool

/**
 * Builds a new ByteBufferResourcePool on each call, so no pool is shared through this factory.
 */
internal object OlapWorkspace_tempPoolClosure: () -> ByteBufferResourcePool{
    override fun invoke(): ByteBufferResourcePool {
        return ByteBufferResourcePool("")
    }
}

/*
 * Pairs one metadata writer with partition writers created on demand for each partition key.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 立方体写入适配器
 */
interface ICubeWriteAdapter : Closeable {
    val metadataWriter: IMetadataWriter

    fun createPartitionWriteAdapter(partitionKey: String): IPartitionWriteAdapter
}

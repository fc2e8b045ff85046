/*
 * Pairs one metadata reader with a one-pass iterator of per-partition read adapters.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 立方体读取适配器：元数据与各分区的数据
 */
interface ICubeReadAdapter : Closeable {
    val metadataReader: IMetadataReader

    val partitionReadAdapters: Iterator<IPartitionReadAdapter>
}

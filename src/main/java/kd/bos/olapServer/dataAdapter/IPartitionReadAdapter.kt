/*
 * One partition, named by its key, read as a dimension-key reader plus one reader per measure.
 */
package kd.bos.olapServer.dataAdapter

/**
 * 分区读取适配器
 */
interface IPartitionReadAdapter {
    val partitionKey: String

    fun createDimensionKeysReader(): IDimensionKeysReader

    fun createMeasureDataReaders(): Iterator<IMeasureDataReader>
}

/*
 * One partition's write side: it creates a dimension-key writer and a data writer for each named
 * measure.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 分区写入适配器
 */
interface IPartitionWriteAdapter : Closeable {
    fun createDimensionKeysWriter(): IDimensionKeysWriter

    fun createMeasureDataWriter(measure: String): IMeasureDataWriter
}

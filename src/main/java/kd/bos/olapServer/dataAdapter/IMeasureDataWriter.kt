/*
 * Sink for the values of the measure it was created for, one value per write call.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable
import java.io.Flushable

/**
 * 度量数据写入器
 */
interface IMeasureDataWriter : Closeable, Flushable {
    fun write(value: Any?)
}

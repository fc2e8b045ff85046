/*
 * Writes metadata one (objectId, fieldId, value) entry at a time, the shape IMetadataReader
 * returns per step.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable
import java.io.Flushable

/**
 * 元数据写入器
 */
interface IMetadataWriter : Closeable, Flushable {
    val type: String

    fun write(objectId: Int, fieldId: Int, value: Any?)
}

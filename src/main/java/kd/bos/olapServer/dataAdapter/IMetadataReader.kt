/*
 * Each next() call that returns true exposes a fresh entry through the three properties below.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 元数据读取器，逐项读取 (objectId, fieldId, value)
 */
interface IMetadataReader : Closeable {
    fun next(): Boolean

    val objectId: Int

    val fieldId: Int

    val value: Any?
}

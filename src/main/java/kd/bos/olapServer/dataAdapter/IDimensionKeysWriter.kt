/*
 * Appends one row of dimension keys per write call, then flushes and closes.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable
import java.io.Flushable

/**
 * 维度键写入器，keys 为一行各维度的成员键
 */
interface IDimensionKeysWriter : Closeable, Flushable {
    fun write(keys: IntArray)
}

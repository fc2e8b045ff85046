/*
 * Cursor over a single measure's column of values, advanced by next().
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 度量数据读取器，name 为度量名，current 为当前行的值
 */
interface IMeasureDataReader : Closeable {
    val name: String

    fun next(): Boolean

    val current: Any?
}

/*
 * Row cursor: next() advances and reports whether a row exists, and current holds that row's keys.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * 维度键读取器，current 为当前行各维度的成员键
 */
interface IDimensionKeysReader : Closeable {
    fun next(): Boolean

    val current: IntArray
}

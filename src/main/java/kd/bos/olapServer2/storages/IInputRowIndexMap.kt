/*
 * Closeable lookup that returns the Long row index for a dimension key.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IInputRowIndexMap : Closeable {
    fun getKeyIndex(key: IDimensionKeys): Long
}

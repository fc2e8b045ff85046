package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal interface IInputRowIndexMap : Closeable {
    fun getKeyIndex(key: IDimensionKeys): Long
}

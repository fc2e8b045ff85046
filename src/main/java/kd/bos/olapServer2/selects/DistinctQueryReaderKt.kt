/*
 * Picks a distinct wrapper for a query reader from its dimension select fields: one field uses
 * SingleDistinctQueryReader, and two or more use the hash-set-based DistinctQueryReader. Any
 * exception while building it closes the receiver before rethrowing.
 */
@file:JvmName("DistinctQueryReaderKt")

package kd.bos.olapServer2.selects

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube

fun IQueryReader.distinct(pool: ByteBufferResourcePool, cube: Cube, query: Query): IQueryReader {
    try {
        val selectDimFields = this.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
        val fieldCount = selectDimFields.size
        require(fieldCount >= 1) // distinct 至少需要一个维度字段
        return if (fieldCount == 1) {
            SingleDistinctQueryReader(this, selectDimFields[0])
        } else {
            DistinctQueryReader(pool, cube, query, this, selectDimFields)
        }
    } catch (ex: Exception) {
        this.close()
        throw ex
    }
}

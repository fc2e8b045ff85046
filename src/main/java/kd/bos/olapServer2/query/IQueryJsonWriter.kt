/*
 * Declares a JSON writer for query output that registers dimension and measure fields and writes
 * head, row and end sections.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField

interface IQueryJsonWriter {
    fun writeHead()
    fun writeRow()
    fun writeEnd()
    fun addDimensionField(dimField: IDimensionSelectField)
    fun addMeasureField(meaField: IMeasureSelectField)
}

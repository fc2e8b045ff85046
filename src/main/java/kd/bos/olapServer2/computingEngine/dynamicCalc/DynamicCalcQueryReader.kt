/*
 * Exposes a dynamic-calculation reader as a query reader: next moves the underlying reader, and
 * the select fields are built once on first access and then cached. Each field is a live view that
 * reads the reader's current row. There is one field per query dimension followed by a single
 * measure field, so their values change with every next call rather than being copied.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectFieldCollection

internal class DynamicCalcQueryReader(private val query: Query, private val dynamicCalcReader: IDynamicCalcReader) : IQueryReader {

    //region fields

    private var _selectFields: ISelectFieldCollection? = null

    //endregion fields
    //region properties

    override val selectFields: ISelectFieldCollection
        get() {
            val fields = _selectFields
            // Built lazily; the first access fixes the field set for the reader's lifetime.
            return fields ?: createSelectFields()
        }

    //endregion properties
    //region methods

    override fun next(): Boolean {
        return dynamicCalcReader.next()
    }

    private fun createSelectFields(): ISelectFieldCollection {
        val fields = SelectFieldCollection()
        for (dimField in query.dimensions) {
            fields.add(DimensionField(dynamicCalcReader, dimField))
        }

        // Only the first query measure is exposed, since the reader carries a single value per
        // row.
        fields.add(MeasureField(dynamicCalcReader, query.measures[0]))
        _selectFields = fields
        return fields
    }

    //endregion methods
    //region inner classes

    private class DimensionField(private val reader: IDynamicCalcReader, override val dimension: Dimension) : IDimensionSelectField {
        override val current: Int
            get() = reader.currentDimensionKey.get(dimension.position)

        override val name: String
            get() = dimension.name
    }

    private class MeasureField(private val reader: IDynamicCalcReader, val measure: kd.bos.olapServer2.metadata.Measure) : IMeasureSelectField {

        override val current: Any?
            get() = reader.currentValue

        override val name: String
            get() = measure.name
    }

    //endregion inner classes

    @Throws(IOException::class)
    override fun close() {
        // Closing is forwarded only when the reader is Closeable; otherwise it does nothing.
        if (dynamicCalcReader is Closeable) {
            dynamicCalcReader.close()
        }
    }
}

/*
 * Query reader that yields no rows but exposes fields shaped like the query: empty dimension
 * fields, then empty measure fields, then the empty row index field when requested. next always
 * returns false.
 */
package kd.bos.olapServer2.selects

class EmptyQueryReader(query: Query) : IQueryReader {

    private val _fields: ISelectFieldCollection

    init {
        val fields = SelectFieldCollection()
        for (dimField in query.dimensions) fields.add(EmptyDimensionSelectField(dimField))
        for (meaField in query.measures) fields.add(EmptyMeasureSelectField(meaField.name))
        if (query.includeRowIndexField) fields.add(RowIndexSelectField.emptyRowIndexSelectField)
        this._fields = fields
    }

    override val selectFields: ISelectFieldCollection
        get() = _fields

    override fun next() = false

    override fun close() {
    }
}

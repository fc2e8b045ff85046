/*
 * Wraps another reader and skips rows whose measures all fail a predicate. Each measure field of
 * the parent is replaced by a caching field that copies the parent's current value and tests it.
 * Dimension fields pass through unchanged and keep their positions. next() advances the parent
 * until a row passes, so a measure's current value is refreshed only by that filtering and is
 * valid only after next() returns true.
 */
package kd.bos.olapServer2.query

import java.util.function.Predicate

import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.SelectFieldCollection

class SpecialMeasureQueryReader(private val parent: IQueryReader, measureFilter : Predicate<Any?>) : IQueryReader{
    private val _fields: kd.bos.olapServer2.selects.SelectFieldCollection
    private val _onlyOneMeasure : CachedMeasureSelectField?
    private val _measures : Array<CachedMeasureSelectField>

    init {
        var list = ArrayList<CachedMeasureSelectField>()
        _fields = kd.bos.olapServer2.selects.SelectFieldCollection()
        for(field in parent.selectFields){
            if(field is IMeasureSelectField){
                val cachedMeasureSelectField = CachedMeasureSelectField(field, measureFilter)
                list.add(cachedMeasureSelectField)
                _fields.add(cachedMeasureSelectField)
            }
            else{
                _fields.add(field)
            }
        }
        // With exactly one measure, doFilter calls that field directly and skips the loop over all
        // measures.
        _onlyOneMeasure = if(list.size == 1) list[0] else null
        _measures = list.toTypedArray()
    }

    private fun doFilter() : Boolean = if(_onlyOneMeasure == null) moreMeasureFilter() else _onlyOneMeasure.doFilter()

    // Non-short-circuit so every measure caches its current value
    private fun moreMeasureFilter() : Boolean {
        var flag = false
        // A row is kept if any measure passes; for example, with a not-null filter, measures null
        // and 5 give false then true, so the row is kept and both values are cached.
        for(measures in _measures){
            flag = measures.doFilter() or flag
        }
        return flag
    }

    override fun next(): Boolean {
        while (parent.next()){
            if(doFilter()){
                return true
            }
        }
        // Returns false once the parent is exhausted, including when the filter rejected every
        // remaining row.
        return false
    }

    override fun close() {
        parent.close()
    }

    override val selectFields: ISelectFieldCollection get() = _fields

    private class CachedMeasureSelectField constructor(private val parent: IMeasureSelectField, private val measureFilter:  Predicate<Any?>) : IMeasureSelectField{
        private var _cachedValue : Any? = null

        override val current: Any? get() = _cachedValue

        override val name: String get() = parent.name

        fun doFilter(): Boolean{
            _cachedValue = parent.current
            return measureFilter.test(_cachedValue)
        }
    }

}

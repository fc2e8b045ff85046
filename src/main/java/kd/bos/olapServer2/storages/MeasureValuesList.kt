/*
 * Stores measure values column-wise, one list per measure, with a row index shared by all columns.
 * Writes spread a row's values across the columns, reads return a lazy view that fetches from the
 * columns on demand, and flush passes through to columns that are Flushable.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.tools.Res

/**
 * 度量值列表
 */
class MeasureValuesList(val measures: Array<IMutableCanSetList<Any?>>) : IMutableCanSetList<IMeasureValues>, Flushable {
    override fun set(index: Long, value: IMeasureValues) {
        require(value.count == measures.size)
        measures.forEachIndexed { i, measure ->
            val item = value[i]
            // Undefined entries are skipped, so set works as a partial update that keeps the
            // column's current value.
            if(item !== undefined)
                measure[index] = item
        }
    }

    override fun get(index: Long): IMeasureValues
            = LazyMeasureValues(index, measures)
    fun get(index: Long, measureIndex: Int): Any? {
        require(0 <= index && index < count)
        require(0 <= measureIndex && measureIndex <= measures.size - 1)
        return measures[measureIndex][index]
    }

    override fun add(value: IMeasureValues): Long {
        require(value.count == measures.size)
        // The first column's index becomes the row index and any later mismatch throws; with no
        // measures the result stays -1.
        var index = -1L
        measures.forEachIndexed { i, measure ->
            val index2 = measure.add(value[i])
            if(index == -1L){
                index = index2
            }
            else if (index != index2){
                throw Res.getRuntimeException(Res.MeasureValuesListException_1, i, index, index2)
            }
        }
        return index
    }

    override val count: Long
        get() = if(measures.isEmpty()) 0 else measures[0].count


    /**
     * Holds only the row index and column references, so values read through it reflect any later
     * set on that row.
     */
    private class LazyMeasureValues(val index: Long, val measures: Array<IMutableCanSetList<Any?>>) : IMeasureValues{
        override val count: Int
            get() = measures.size

        override fun get(measureIndex: Int): Any? = measures[measureIndex][index]

        override fun toString(): String {
            val result = StringBuilder("[")
            if(measures.any()){
                result.append(measures[0][index])
            }
            for (i in 1 until  measures.size){
                result.append(",${measures[i][index]}")
            }
            result.append("]")
            return result.toString()
        }

    }

    override fun flush() = measures.forEach { (it as? Flushable)?.flush() }
}

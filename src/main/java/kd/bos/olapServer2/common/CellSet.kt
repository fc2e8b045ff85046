/*
 * Stores a query result's metric values, keyed by one member per dimension, with each key mapped
 * to a MetricLinkedList that holds values by measure name. The constructor fixes how many
 * coordinates a key needs and the order of the measures. get and set reject coordinate arrays of
 * any other length. While isFromQuery is true, set creates no cell for a null value. toString and
 * Itr both walk the map and leave out cells, or entries, that have no non-null value for the
 * measure in question.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

class CellSet(dimensions: Array<String>, measures: Array<String>) {

    private val valueMap = HashMap<MembersKey, MetricLinkedList>()
    /**
     * Maps each dimension name to its position; only its size is read here, as the required
     * coordinate count.
     */
    private val selectAxes = HashMap<String, Int>()
    /**
     * Fixes which measures toString prints and in what order.
     */
    private val measures = ArrayList<String>()


    init {
        dimensions.indices.forEach { i ->
            selectAxes[dimensions[i]] = i
        }
        measures.forEach {this.measures.add(it)}
    }

    fun get(coordinates: Array<String>, metricName: String): Any? {
        if (coordinates.size != selectAxes.size)
            throw Res.getRuntimeException(Res.CellSetException_1, selectAxes.size)

        val key = MembersKey(coordinates)
        val list = valueMap[key] ?: return null
        return list.getValue(metricName)
    }

    fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {
        if (coordinates.size != selectAxes.size)
            throw Res.getRuntimeException(Res.CellSetException_1, selectAxes.size)

        val key = MembersKey(coordinates)
        val metricsLink = valueMap[key]
        if (metricsLink == null) {
            // In query mode a null value for an absent cell adds nothing, so the cell count only
            // grows for real values; otherwise even a null creates the cell.
            if (metricValue !== null || !isFromQuery) {
                val value = MetricLinkedList()
                value.update(metricName, metricValue, isFromQuery)
                // The stored key wraps a copy of the coordinates, so the caller may reuse its
                // array after set returns.
                valueMap[MembersKey(coordinates.copyOf())] = value
            }
        } else {
            metricsLink.update(metricName, metricValue, isFromQuery)
        }
    }

    fun getCount() = valueMap.size

    var isFromQuery = false

    fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey, Any>> = Itr(measureName)


    override fun toString(): String {
        val result = StringBuilder()
        for(elem in valueMap.entries){
            var row = entryToString(elem)
            // entryToString returns an empty builder for a cell with no non-null measure, and such
            // rows are dropped along with their separator.
            if(row.length > 0){
                if(result.isNotEmpty()) { result.append("\n") }
                result.append(row)
            }
        }
        return result.toString()
    }

    private fun entryToString(entry: Map.Entry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")
        var invalidFlg = true
        result.append(entry.key.toString())
        for (m in this.measures!!) {
            var value = entry.value.getValue(m!!)
            if (value != null) {
                invalidFlg = false
                result.append(", ")
                // The measure name is prefixed only when there are several measures, e.g. "[k, 5]"
                // for one measure but "[k, a=5, b=7]" for two.
                if(this.measures.size > 1){ result.append("$m=") }
                result.append(value.toString())
            }
        }
        if(invalidFlg){ return StringBuilder() }//对于一个单元格都没有的数据，空的，
        result.append("]")
        return result
    }

    inner class Itr(private val measureName:String):Iterator<Pair<MembersKey, Any>>{
        private var cursor: Iterator<Map.Entry<MembersKey, MetricLinkedList>> = valueMap.entries.iterator()

        private var currentKeys: MembersKey? = null
        private var currentValue: Any? = null

        /**
         * Each call moves the cursor past entries whose value for measureName is null and caches
         * the first match for next, so call hasNext exactly once before each next.
         */
        override fun hasNext(): Boolean {
            while (cursor.hasNext()){
                val entry = cursor.next()
                currentValue = entry.value.getValue(measureName)
                if(currentValue != null){
                    currentKeys = entry.key
                    return true
                }
            }
            return false
        }
        override fun next(): Pair<MembersKey, Any> {
            return Pair(currentKeys!!, currentValue!!)
        }
    }
}

/*
 * Appends each written measure value to a mutable list obtained from the cube's data storage, and
 * forwards flush and close only when that list supports them.
 */
package kd.bos.olapServer2.storages.writers

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer.dataAdapter.IMeasureDataWriter
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeResourcePool

class MeasureDataWriter(val type: String, measure: Measure, resourcePool : CubeResourcePool) : IMeasureDataWriter {

    /**
     * The list is built from the measure definition and only grows through write, so values land
     * in call order.
     */
    private val list : IMutableCanSetList<Any?> = resourcePool.dataStorage.createMutableListMeasure(measure, 0)

    override fun write(value: Any?) {
        list.add(value)
    }

    override fun flush() {
        // If the list is not Flushable, flush does nothing; close likewise does nothing for a list
        // that is not Closeable.
        if (list is Flushable){
            list.flush()
        }
    }

    override fun close() {
        if (list is Closeable){
            list.close()
        }
    }

}

/*
 * Adapts two parallel lists, one of measure values and one of main-cube key indexes, into one
 * settable list of ComputingResult, where a row has the same index in both lists. Flushing passes
 * through to whichever list is Flushable.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.computingEngine.ComputingResult

internal class MutableCanSetListComputingResult(
    private val measureValueList: IMutableCanSetList<Any?>,
    private val keyIndexList: IMutableCanSetListLong)
    : IMutableCanSetList<ComputingResult>, Flushable {
    override fun set(index: Long, value: ComputingResult) {
        measureValueList.set(index, value.measureValue)
        // Long.MIN_VALUE leaves the stored key index unchanged, so a set can update only the
        // measure value.
        if (value.targetKeyIndexAtMainCube != Long.MIN_VALUE)
            keyIndexList.set(index, value.targetKeyIndexAtMainCube)
    }

    override fun add(value: ComputingResult): Long {
        val index = measureValueList.add(value.measureValue)
        require(index == keyIndexList.add(value.targetKeyIndexAtMainCube))
        return index
    }

    override val count: Long
        get() = measureValueList.count

    override fun get(index: Long): ComputingResult
        = ComputingResult(measureValueList[index], keyIndexList[index])

    override fun flush() {
        (measureValueList as? Flushable)?.flush()
        (keyIndexList as? Flushable)?.flush()
    }
}

/*
 * Steps through combinations of member indexes across dimensions and produces one measure value
 * for each step. Without a supplied builder, it creates one over its own result array and
 * registers each dimension's member positions. With a supplied builder, it reads that builder's
 * result array instead. Each successful next raises currentRowIndex, which starts at -1, and
 * rewrites the first measure.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MemberStorageTypes

import org.decimal4j.immutable.Decimal6f

class DimGroupDataItr
constructor(private val dimensions: Array<Dimension>, measures: Array<Measure>, intArraySequenceBuilder: IntArraySequenceBuilder? = null, private val dataValueSuffix: Int = 19) : IIterator {
    override fun next(): Boolean {
        return _intArrayIterator.next().also {
            if (it) {
                // Row index n becomes the unscaled value n*100+suffix at scale 2, so with suffix
                // 19 row 3 yields 3.19; the other measures stay null.
                currentRowIndex++
                currentRowMeasureValue[0] = Decimal6f.valueOfUnscaled(currentRowIndex * 100 + dataValueSuffix, 2)
            }
        }
    }
    var currentRowIndex: Long = -1
        private set
    val resultIntArray: IntArray
    private val _intArraySequenceBuilder: IntArraySequenceBuilder
    private val _intArrayIterator: IIterator
    var currentRowMeasureValue: Array<Any?> = Array<Any?>(measures.size) { null }
        private set

    val dynamicCalcMemberCount: Unit
        get() {
            resultIntArray.indices.count { dimensions[it].members[resultIntArray[it]].storageType == MemberStorageTypes.DynamicCalc }
        }

    init {
        // Both arrays must be non-empty because measure slot 0 is written on every step.
        require(measures.isNotEmpty())
        require(dimensions.isNotEmpty())
        if (intArraySequenceBuilder == null) {
            resultIntArray = IntArray(dimensions.size) { -1 }
            _intArraySequenceBuilder = IntArraySequenceBuilder(resultIntArray)
            dimensions.withIndex().forEach {
                _intArraySequenceBuilder.setArrayValue(it.index, it.value.members.map { mem -> mem.position }.toIntArray())
            }
        } else {
            resultIntArray = intArraySequenceBuilder.resultArray
            _intArraySequenceBuilder = intArraySequenceBuilder
        }
        _intArrayIterator = _intArraySequenceBuilder.build()
    }
}

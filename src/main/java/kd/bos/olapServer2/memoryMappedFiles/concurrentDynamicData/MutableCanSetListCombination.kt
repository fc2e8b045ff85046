/*
 * Presents one index space over two stores: positions below switchSize live in runtimeList, and
 * higher ones live in a second list addressed as index minus switchSize. That second list is
 * obtained from getSerializeListFunc on first use. add fills runtimeList first, so the second list
 * only starts receiving values once runtimeList holds switchSize elements.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable
import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataSources.ArrayJsonReader
import kd.bos.olapServer2.tools.Res

/**
 * 前 switchSize 个元素存放在 runtimeList 中，之后的元素存放在按需创建的序列化列表中
 */
class MutableCanSetListCombination<T>(
    private val runtimeList: MutableList<T>,
    private val getSerializeListFunc: () -> IMutableCanSetList<T>,
    private val switchSize: Int
) : IMutableCanSetList<T>, Flushable {

    companion object {
        /**
         * Only BigDecimal and BigInteger values are checked against DragonEngine's range; any
         * other type, and null, passes untouched. It is called only on the runtimeList side, so
         * values going to the second list are not checked here.
         */
        private fun Any?.checkInScope() {
            when (this) {
                is BigDecimal -> if (!DragonEngine.isInScope(this)) {
                    throw Res.getRuntimeException(Res.MutableCanSetListCombinationException_1, ArrayJsonReader.MinDecimal, ArrayJsonReader.MaxDecimal, this)
                }
                is BigInteger -> if (!DragonEngine.isInScope(this)) {
                    throw Res.getRuntimeException(Res.MutableCanSetListCombinationException_1, ArrayJsonReader.MinDecimal, ArrayJsonReader.MaxDecimal, this)
                }
            }
        }
    }

    //region _serializeList
    private var _serializeList: IMutableCanSetList<T>? = null
    private val serializeList: IMutableCanSetList<T>
        get() = _serializeList ?: getSerializeListFunc().also { _serializeList = it }
    //endregion

    override fun set(index: Long, value: T) {
        if (index < switchSize) {
            value.checkInScope()
            runtimeList[index.toIntNoNegative()] = value
        } else {
            serializeList[index - switchSize] = value
        }
    }

    override fun add(value: T): Long {
        val index: Long
        val size = runtimeList.size
        if (size < switchSize) {
            value.checkInScope()
            runtimeList.add(value)
            index = size.toLong()
        } else {
            // Example: switchSize 3 and runtimeList already holding 3 items, so the second list's
            // add returns 0 and the caller gets index 3.
            index = serializeList.add(value) + switchSize
        }
        return index
    }

    override fun get(index: Long): T {
        return if (index < switchSize) runtimeList[index.toIntNoNegative()] else serializeList[index - switchSize]
    }

    /**
     * Reads _serializeList rather than serializeList, so counting never creates the second list.
     */
    override val count: Long
        get() = runtimeList.size.toLong() + (_serializeList?.count ?: 0L)

    override fun flush() {
        (runtimeList as? Flushable)?.flush()
        (_serializeList as? Flushable)?.flush()
    }
}

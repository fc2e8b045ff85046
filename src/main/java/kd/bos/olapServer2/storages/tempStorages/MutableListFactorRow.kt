/*
 * Stores linked-list nodes as three parallel lists of next link, factor id and value, so node i is
 * read from position i of each. count and the index returned by add both come from the value list.
 * The empty node reserved at index 0 lets a link of 0 end a chain.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.collections.IMutableListLong

class MutableListFactorRow(
    private val nextList: IMutableListLong,
    private val factorIDList: IMutableListInt,
    private val factorValueList: IMutableCanSetList<Any?>
)
    : IMutableList<CalcUnitFactorNode>, Closeable {

    init {
        // index 0 is reserved for an empty node so that 0 can mean "no link"
        if(count == 0L) {
            add(CalcUnitFactorNode.empty)
        }
    }

    /**
     * Overwrites only the value of an existing node; its link and factor id stay as they are.
     */
    fun updateFactorValue(index: Long, newValue: Any?) {
        require(index in 0 until factorValueList.count)
        factorValueList[index] = newValue
    }

    override val count: Long get() = factorValueList.count

    override fun add(value: CalcUnitFactorNode): Long {
        nextList.add(value.next)
        factorIDList.add(value.factorId)
        return factorValueList.add(value.value)
    }

    override fun get(index: Long): CalcUnitFactorNode =
        CalcUnitFactorNode(
            nextList[index],
            factorIDList[index],
            factorValueList[index]
        )

    override fun close() {
        (nextList as? Closeable)?.close()
        (factorIDList as? Closeable)?.close()
        (factorValueList as? Closeable)?.close()
    }
}

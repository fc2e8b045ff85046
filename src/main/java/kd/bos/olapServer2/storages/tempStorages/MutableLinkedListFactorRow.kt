/*
 * Stores calculation-unit rows keyed by dimension keys, each with a calc unit id, a main-cube row
 * index and a linked chain of factor nodes held in a shared MutableListFactorRow. keyMap,
 * calcUnitIdList, mainCubeRowIndexList and factorLinkListEntry are parallel, so position i in each
 * describes row i. factorLinkListEntry holds the head node index of each row's chain, and 0 means
 * an empty chain. get is unsupported, so rows are read back through CalcUnitRowIterator, which can
 * rebuild a row's factors as an array indexed by factor id.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class MutableLinkedListFactorRow(
    private val keyMap: IMutableIndexMap<IDimensionKeys>,
    private val calcUnitIdList: IMutableListInt,
    private val mainCubeRowIndexList: IMutableListLong,
    private val factorLinkListEntry: IMutableCanSetListLong,
    private val factorList: MutableListFactorRow
):IMutableList<CalcUnitFactor>{

    override fun add(value: CalcUnitFactor): Long {
        // a negative result encodes a newly added key as -(index + 1)
        val dimSeqNo = if(value.mainCubeRowIndex < 0) {
            keyMap.getOrAdd(value.targetKey)
        } else {
            -(keyMap.add(value.targetKey) + 1)
        }
        // For a new key, append to each parallel list and require every list to land on the same
        // index, so the rows stay aligned.
        if(dimSeqNo < 0) {
            val keyIndex = -dimSeqNo - 1
            val mapIndex = calcUnitIdList.add(value.calcUnitId)
            require(mapIndex == keyIndex)
            require(mainCubeRowIndexList.add(value.mainCubeRowIndex) == keyIndex)
            // A negative factorId gives the row an empty chain (head 0), because index 0 of
            // factorList is its reserved empty node.
            val factorNodeIndex = if(value.factorId < 0)
                0L
            else
                factorList.add(CalcUnitFactorNode(value.factorId, value.value))
            require(factorLinkListEntry.add(factorNodeIndex) == keyIndex)
            return keyIndex
        } else {
            // For an existing key, the new node links to the old head and becomes the head, so
            // chains run newest first: with head 4 and a new node at 9, the chain reads 9 then 4.
            if(value.factorId >= 0) {
                factorLinkListEntry[dimSeqNo] = factorList.add(CalcUnitFactorNode(
                    factorLinkListEntry[dimSeqNo], value.factorId, value.value))
            }
            return dimSeqNo
        }
    }

    /**
     * With no chain, this adds a factorId 0 node as the head; otherwise it overwrites the value of
     * the current head, which is the node targetValue reads.
     */
    fun updateTargetValue(index: Long, newValue: Any?) {
        require(index in 0 until factorLinkListEntry.count)

        val lastFactorIndex = factorLinkListEntry[index]

        if(lastFactorIndex <= 0)
            factorLinkListEntry[index] = factorList.add(CalcUnitFactorNode(0, newValue))
        else
            factorList.updateFactorValue(lastFactorIndex, newValue)
    }

    /**
     * Adds a row with an empty factor chain for a key that must not already exist.
     */
    fun add(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long) {
        require(keyMap.getOrAdd(targetKey) < 0)
        calcUnitIdList.add(calcUnitId)
        mainCubeRowIndexList.add(mainCubeRowIndex)
        factorLinkListEntry.add(0L)
    }

    override fun get(index: Long): CalcUnitFactor {
        throw NotSupportedException()
    }

    override val count: Long get() = keyMap.count

    val factorCount: Long get() = factorList.count

    private fun getFactorRows(index: Long): IReferenceIterator<CalcUnitFactorBasicNode> {
        require(index in 0 until factorLinkListEntry.count)
        return FactorRowIterator(factorList, factorLinkListEntry[index])
    }

    fun iterator(): CalcUnitRowIterator = CalcUnitRowIterator()

    inner class CalcUnitRowIterator : IComputingResultIterator {
        private var _currentIndex: Long = -1

        private var _factorArray = arrayOf<Any?>()

        // The index starts at -1, so next() must be called before any property is read.
        override fun next(): Boolean {
            ++_currentIndex
            return _currentIndex < count
        }

        val calcUnitId: Int get() = calcUnitIdList[_currentIndex]

        override val targetKey: IDimensionKeys get() = keyMap.getKey(_currentIndex)

        override val mainCubeRowIndex: Long get() = mainCubeRowIndexList[_currentIndex]

        val index: Long get() = _currentIndex

        override val targetValue: Any? get() {
            val factorIndex = factorLinkListEntry[index]
            return if(factorIndex > 0) factorList[factorIndex].value else null
        }

        // Returns one reused buffer that is cleared and refilled on each call. Nodes with factorId
        // 0 or less are skipped. A factorId of 5 in an empty buffer grows it to 12 slots. The same
        // factor id appearing twice in one chain fails the require.
        val factorArray: Array<Any?> get() {
            val sourceFactorList = getFactorRows(_currentIndex)

            var array = _factorArray
            array.fill(null)

            while(sourceFactorList.next()) {
                val factor = sourceFactorList.current
                val factorId = factor.factorId
                if(factorId <= 0)
                    continue
                if(array.size <= factorId)
                    array = array.copyOf((factorId + 1) * 2)
                require(array[factorId] == null) {
                    "重复的因子填充， $factorId: old=${array[factorId]}, new=${factor.value}"
                }
                array[factorId] = factor.value
            }

            _factorArray = array

            return array
        }
    }

    private class FactorRowIterator(
        private val factorList: IMutableList<CalcUnitFactorNode>,
        startIndex: Long
    )
        : IReferenceIterator<CalcUnitFactorBasicNode> {

        private var _nextFactorIndex = startIndex
        private var _currentFactorRow = CalcUnitFactorBasicNode.empty

        override val current: CalcUnitFactorBasicNode get() = _currentFactorRow

        override fun next(): Boolean {
            return if(_nextFactorIndex > 0) {
                val curFactor = factorList[_nextFactorIndex]
                _currentFactorRow = CalcUnitFactorBasicNode(curFactor.factorId, curFactor.value)
                _nextFactorIndex = curFactor.next
                true
            }
            else
                false
        }
    }
}

/*
 * Builds one member bit set per cube dimension from the command's filter, then walks an array of
 * override entries and yields only those that match a given row key. The init block fills
 * scopeArray, and every iterator made by findFactors reads it. An entry matches only when, in
 * every dimension, it either equals the row key's member, or holds -1 and the row key's member
 * lies in that dimension's set. An empty set accepts any member.
 */
package kd.bos.olapServer2.computingEngine

import java.util.BitSet
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.metadata.Cube

class FindComputingFactor(cube: Cube, scope: ComputingCommandInfo)
{
    private inner class FactorIterator(private val baseRowKey: IDimensionKeys, private val factors: Array<OverrideData>) : IReferenceIterator<OverrideData>
    {
        private var index = -1
        private var currentItem: OverrideData? = null

        override val current: OverrideData
            get() = currentItem!!

        override operator fun next(): Boolean
        {
            do
            {
                index++

                if (index >= factors.size) return false
            }
            // Skips entries until one matches; once index passes the end, every later next call
            // also returns false.
            while (!compareKeys(baseRowKey, factors[index]))

            currentItem = factors[index]
            return true
        }

        private fun compareKeys(baseRowKey: IDimensionKeys, overrideKey: OverrideData): Boolean
        {
            if (baseRowKey.count != overrideKey.count) return false

            for (i in 0 until baseRowKey.count)
            {
                if (overrideKey[i] == -1)
                {
                    val bitSet = scopeArray[i]

                    // Example: with scope {2,5}, row member 3 is rejected and 5 is accepted.
                    if (!bitSet.isEmpty && !bitSet[baseRowKey[i]]) return false

                } else if (baseRowKey[i] != overrideKey[i]) return false
            }
            return true
        }
    }

    private val scopeArray = Array(cube.dimensions.count()) { BitSet() }

    init
    {
        val dimIndex = HashMap<String, Int>()
        for (i in scopeArray.indices)
        {
            dimIndex[cube.dimensions[i].name] = i
        }

        for (elem in scope.filter)
        {
            val i = dimIndex.getOrDefault(elem.Name, -1)
            // A filter naming a dimension the cube lacks fails here with IllegalArgumentException.
            require(i != -1)
            for (memberName in elem.Values)
            {
                scopeArray[i].set(cube.dimensions[i].members[memberName].position, true)
            }
        }
    }


    fun findFactors(baseRowKey: IDimensionKeys, factors: Array<OverrideData>): IReferenceIterator<OverrideData>
    {
        return FactorIterator(baseRowKey, factors)
    }
}

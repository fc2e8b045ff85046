/*
 * Adapts an iterator of map entries keyed by dimension keys into a computing result iterator,
 * exposing the current entry's key, measure value and main-cube row index.
 */
package kd.bos.olapServer2.computingEngine

import java.util.AbstractMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class MapEntryIterator(source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>) : IComputingResultIterator {

    private val source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>

    // empty entry until the first successful next()
    private var _current: Map.Entry<IDimensionKeys, ComputingResult> =
            AbstractMap.SimpleEntry<IDimensionKeys?, ComputingResult?>(null, null) as Map.Entry<IDimensionKeys, ComputingResult>

    init {
        this.source = source
    }

    override val mainCubeRowIndex: Long
        get() = _current.value.targetKeyIndexAtMainCube

    override val targetValue: Any?
        get() = _current.value.measureValue

    override val targetKey: IDimensionKeys
        get() = _current.key

    /**
     * The properties read _current, so they are meaningful only after next() has returned true;
     * once it returns false the last entry stays current.
     */
    override fun next(): Boolean {
        if (source.hasNext()) {
            _current = source.next()
            return true
        }

        return false
    }
}

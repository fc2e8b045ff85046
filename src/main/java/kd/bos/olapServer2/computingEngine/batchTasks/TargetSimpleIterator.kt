/*
 * Pairs each source row with the computing units that depend on its key, and gives every pair one
 * override target key built from the row key and the unit's target. Units come from flattening the
 * source, and targets are a one-to-one map over units. So next advances only the target iterator,
 * and the three current values stay in step.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideKey
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class TargetSimpleIterator(cube: Cube,
                                    private val mapper: UnitDependencyMapperContainer.Mapper,
                                    source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>) : IKeyUnitPairIterator {

    //region fields

    private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>
    private val _unitsItr: IReferenceIterator<FactorUnit>
    private val _targetItr: IReferenceIterator<OverrideKey>

    //endregion fields
    //region properties

    private val baseRowKey: IDimensionKeys
        get() = source.current.key

    override val factorUnit: FactorUnit
        get() = _unitsItr.current

    override val targetKey: IDimensionKeys
        get() = _targetItr.current

    override val value: Any?
        get() = source.current.value

    override val targetKeyIndexAtMainCube: Long
        get() = -2L

    override val writeNullToCube: Boolean
        get() = false

    //endregion properties
    //region ctor

    init {
        this.source = source
        _unitsItr = source.flat { mapper.getDependencyComputingUnits(it.current.key) }
        // baseRowKey reads source.current when the map runs, which ties each OverrideKey to the
        // row whose units are being visited.
        _targetItr = _unitsItr.map { OverrideKey(cube, baseRowKey, it.unit.target) }
    }

    //endregion ctor
    //region methods

    override fun next(): Boolean {
        return _targetItr.next()
    }

    //endregion methods

}

/*
 * Turns source rows into pairs of a factor unit and a target key for batch computing. Each source
 * entry is expanded into the computing units that depend on its key, and each unit into the target
 * keys that ComputingTargetKeyBuilder derives under the dimension filter. Three iterators are
 * chained, and next advances only the innermost one, which pulls the outer ones forward as it runs
 * out. The properties read the current element of each level, so value and factorUnit describe the
 * entry and unit that produced targetKey.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class TargetComplexIterator(
        cube: Cube,
        private val mapper: UnitDependencyMapperContainer.Mapper,
        source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>,
        filter: DimensionFilterCollection) : IKeyUnitPairIterator {

    //region fields

    private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>
    private val _unitsItr: IReferenceIterator<FactorUnit>
    private val targetBuilder: ComputingTargetKeyBuilder
    private val _targetItr: IReferenceIterator<IDimensionKeys>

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
    //region ctors

    init {
        this.source = source
        // The lambda receives the outer iterator itself, so dependent units are looked up from the
        // key of the entry it currently points at.
        _unitsItr = source.flat { mapper.getDependencyComputingUnits(it.current.key) }
        targetBuilder = ComputingTargetKeyBuilder(cube, filter)
        _targetItr = _unitsItr.flat {
            val currentFactorUnit = it.current
            // baseRowKey is read when this lambda runs, while source is still on the entry that
            // owns this unit.
            targetBuilder.buildTargetKey(baseRowKey, currentFactorUnit.unit.target, currentFactorUnit.factor.data)
        }
    }

    //endregion ctors
    //region methods

    override fun next(): Boolean {
        return _targetItr.next()
    }

    //endregion methods

}

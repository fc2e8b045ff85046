/*
 * Passes the computing unit and shield-rule masker to the shared mapper base, with the base's flag
 * set to false, and exposes the base's row-iterator builder.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker

internal class MultiDimensionAggDependencyMapper(unit: MultiDimensionAggComputingUnit,
                                        ruleMasker: AggShieldRuleMasker)
    : AbstractMultiDimensionAggMapper(unit, ruleMasker, false) {

    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder = createMapRowIteratorBuilderCore()
}

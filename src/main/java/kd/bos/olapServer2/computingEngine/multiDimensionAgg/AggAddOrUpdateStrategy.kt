/*
 * Merge rule for a temp-cube key that already holds a result: the two measure values are added
 * through DragonEngine.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.ComputingResult

internal class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult): ComputingResult {
        // Index rule: the new index is kept only when the current index is negative and the new
        // one is not; every other case gives Long.MIN_VALUE, so -2 merged with -2 gives MIN_VALUE,
        // and 5 merged with anything also gives MIN_VALUE.
        return ComputingResult(
            DragonEngine.add(current.measureValue, newValue.measureValue),
            if (current.targetKeyIndexAtMainCube < 0)
                if (newValue.targetKeyIndexAtMainCube < 0)
                    Long.MIN_VALUE
                else
                    newValue.targetKeyIndexAtMainCube
            else
                Long.MIN_VALUE)
    }

}

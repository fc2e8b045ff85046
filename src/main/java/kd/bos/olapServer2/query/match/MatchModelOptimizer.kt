/*
 * Supplies the base optimizer's step functions in a fixed order for indices 0 to 3, with stepCount
 * fixed at 4. Any other index throws IndexOutOfBoundsException, so the steps run in this sequence.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.AbstractModelOptimizer
import kd.bos.olapServer2.query.models.Filter

class MatchModelOptimizer internal constructor(filter: Filter?) : AbstractModelOptimizer(filter) {
    override val stepCount: Int
        get() = 4

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        return when(stepIndex) {
            0 -> ::removeFullEmptyFilterStep
            1 -> ::removeFullEmptyFilter2Step
            2 -> ::removeEmptyContainerStep
            3 -> ::mergeSameDimensionStep
            else -> throw IndexOutOfBoundsException()
        }
    }
}

/*
 * Supplies the base optimizer with eight rewrite steps, addressed by index 0 to 7, each turning a
 * Filter into a ReplaceResult; any other index throws IndexOutOfBoundsException.
 */
package kd.bos.olapServer2.query.models

/**
 * 数据模型优化器
 */
class ModelOptimizer : AbstractModelOptimizer {
    constructor(filter: Filter?) : super(filter) {
    }

    override val stepCount:Int
        get() {
            // Must equal the number of branches in getStep.
            return 8
        }

    override fun getStep(stepIndex:Int):(Filter)->ReplaceResult{
        return when(stepIndex){
            0->::scissorsTreeStep
            1->::mergeSameDimensionStep
            2->::orDistributionStep
            3->::andOrStep
            4->::dealAllStep
            5->::nullAndDimensionStep
            6->::nullOrDimensionStep
            7->::removeEmptyContainerStep
            else -> throw IndexOutOfBoundsException()
        }
    }
}

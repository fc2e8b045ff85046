/*
 * Base for computing units built from expression text: it stores the target, factors and mode for
 * IComputingUnit, returns the text from toString and leaves execute to subclasses.
 */
package kd.bos.olapServer2.computingEngine

abstract class ExpressionComputingUnit(
    protected val lambda: String,
    target: OverrideData,
    factors: IFactorCollection,
    computeMode: ComputeMode
) : IComputingUnit {

    override val target: OverrideData = target
    override val factors: IFactorCollection = factors
    override val computeMode: ComputeMode = computeMode

    override fun toString(): String {
        return lambda
    }

    abstract override fun execute(scope: IComputingScope): Any?
}

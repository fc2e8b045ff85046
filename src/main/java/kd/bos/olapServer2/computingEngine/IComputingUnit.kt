/*
 * Declares a computation with its target coordinates, input factors and execution.
 */
package kd.bos.olapServer2.computingEngine

interface IComputingUnit
{
    val target: OverrideData
    val factors: IFactorCollection
    fun execute(scope: IComputingScope): Any?
    val computeMode: ComputeMode
}

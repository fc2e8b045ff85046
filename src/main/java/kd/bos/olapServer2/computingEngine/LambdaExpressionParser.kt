/*
 * Base for parsers that turn lambda expressions into computing units, holding the cube and
 * optional main dimension and resolving dimension-and-member strings to override data through one
 * OverrideDataParser built from them.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.tools.Res

abstract class LambdaExpressionParser<TLambdaExpression : LambdaExpression, TComputingUnit : IComputingUnit> {

    protected val cube: Cube
    protected val mainDimension: Dimension?
    private val overrideDataParser: OverrideDataParser

    constructor(cube: Cube, mainDimension: Dimension?) {
        this.cube = cube
        this.mainDimension = mainDimension
        overrideDataParser = OverrideDataParser(cube, mainDimension)
    }

    abstract fun parse(item: TLambdaExpression): TComputingUnit

    protected fun getOrCreateOverrideData(dimAndMembers: String): OverrideData {
        return overrideDataParser.getOrCreateOverrideData(dimAndMembers)
    }

    protected fun checkScopeAndExpress(target: OverrideData, factors: IFactorCollection, item: kd.bos.olapServer2.dataSources.LambdaExpression) {
        val dims = cube.dimensions
        for (factor in factors) {
            var i = 0
            val count = target.count
            while (i < count) {
                // Position i of the target and factor data lines up with the cube's i-th
                // dimension; for target [3, -1] and a factor [-1, 5], position 0 has a target
                // member but no factor member, so the error names dimension 0.
                if (target[i++] > -1 && factor.data[i - 1] < 0) {
                    throw Res.getRuntimeException(Res.CheckScopeAndExpress_2, item, dims[i - 1].name)
                }
            }
        }
    }
}

/*
 * Flattens an aggregation unit into a list of factors whose members are stored and have no wrapper
 * of their own, recursing through members that do have one, and caches the result on each wrapper.
 * Subclasses supply the wrappers through getWrapAggUnit. The expanding flag marks wrappers on the
 * current recursion path, so a cycle is reported instead of recursing forever.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.tools.Res

abstract class AbstractAggUnitDependencyContainer {

    abstract fun getWrapAggUnit(member: Member): IWrapAggUnit?

    fun getExpandedUnit(member: Member): MultiDimensionAggUnit {
        // A member with no wrapper fails here, including a non-stored factor reached through
        // recursion.
        val wrapAggUnit = getWrapAggUnit(member) ?: throw RuntimeException()
        var wrappedAggUnit = wrapAggUnit.expandedExpression
        if (wrappedAggUnit != null) {
            return wrappedAggUnit
        } else {
            if (wrapAggUnit.expanding) {
                throw Res.getRuntimeException(Res.AbstractAggUnitDependencyContainer_1, member.dimension.name, member.name)
            } else {
                val intermediateFactorCollection: MutableList<AggFactor> = ArrayList()
                wrapAggUnit.expanding = true
                val unit = try {
                    for (factor in wrapAggUnit.original.factors) {
                        // Factors whose operator is marked no-consolidation are dropped from the
                        // result.
                        if (!factor.operator.isNoConsolidation) {
                            val factorAggUnit = getWrapAggUnit(factor.factor)
                            if (factor.factor.storageType == MemberStorageTypes.Stored && factorAggUnit == null) {
                                intermediateFactorCollection.add(factor)
                            } else {
                                // Example: if A = B - C and C = D + E, with B, D and E stored and
                                // unwrapped, B is kept as it is and C's factors come back with
                                // their signs flipped, giving A = B - D - E. Any operator other
                                // than plus or subtract inside a subtracted unit throws.
                                val u = getExpandedUnit(factor.factor)
                                if (factor.operator == AggOperators.PLUS) {
                                    intermediateFactorCollection.addAll(u.factors)
                                } else {
                                    for (f in u.factors) {
                                        val operator: AggOperators = when (f.operator) {
                                            AggOperators.PLUS -> AggOperators.SUBTRACT
                                            AggOperators.SUBTRACT -> AggOperators.PLUS
                                            else -> {
                                                throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, f.operator.code)
                                            }
                                        }
                                        intermediateFactorCollection.add(AggFactor(f.xId, f.factor, f.id, operator))
                                    }
                                }
                            }
                        }
                    }

                    MultiDimensionAggUnit(wrapAggUnit.original.target, intermediateFactorCollection)
                } finally {
                    // Clears the flag even when expansion throws, so a later call is not mistaken
                    // for a cycle; the cache is filled only on success.
                    wrapAggUnit.expanding = false
                }
                wrappedAggUnit = unit
                wrapAggUnit.expandedExpression = wrappedAggUnit
                return wrappedAggUnit
            }
        }
    }
}

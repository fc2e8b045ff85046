/*
 * Defines a predicate over dimension keys and operators that combine predicates, folding the
 * always-true and always-false constants so that no wrapper is built when the result is already
 * known.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IDimensionKeysFilter
{
    fun match(key: IDimensionKeys): Boolean
}

 operator fun IDimensionKeysFilter.not(): IDimensionKeysFilter
{
    if (this is AlwaysTrueDimensionKeysFilter) return AlwaysFalseDimensionKeysFilter
    if (this is AlwaysFalseDimensionKeysFilter) return AlwaysTrueDimensionKeysFilter
    return NotDimensionKeysFilter(this)
}

infix fun IDimensionKeysFilter.and(y: IDimensionKeysFilter?): IDimensionKeysFilter
{
    if (this === AlwaysFalseDimensionKeysFilter || y === AlwaysFalseDimensionKeysFilter) return AlwaysFalseDimensionKeysFilter
    if (this === AlwaysTrueDimensionKeysFilter) return y ?: AlwaysTrueDimensionKeysFilter
    // A null right side counts as always true, so x and null returns x.
    return if (y == null || y === AlwaysTrueDimensionKeysFilter) this else AndDimensionKeysFilter2(this, y)
}

infix fun IDimensionKeysFilter.or(y: IDimensionKeysFilter): IDimensionKeysFilter
{
    // Unlike and, or does not fold an always-false operand.
    return if (this is AlwaysTrueDimensionKeysFilter || y is AlwaysTrueDimensionKeysFilter) AlwaysTrueDimensionKeysFilter else OrDimensionKeysFilter2(this, y)
}

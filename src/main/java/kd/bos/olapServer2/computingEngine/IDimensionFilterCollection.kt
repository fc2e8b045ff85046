/*
 * Intersects two dimension scopes, each either a per-dimension member filter collection or an
 * override coordinate array, and returns the narrower scope. The `and` operator returns an empty
 * operand at once, then dispatches on the two concrete types to one of three helpers. Each helper
 * requires both sides to share the same dimensions.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.DimensionFilter

sealed interface IDimensionFilterCollection
{
    val isEmptyScope: Boolean
}

infix fun IDimensionFilterCollection.and(other: IDimensionFilterCollection): IDimensionFilterCollection
{
    if (this.isEmptyScope) return this

    if (other.isEmptyScope) return other

    return if (this is DimensionFilterCollection)
    {
        if (other is DimensionFilterCollection) filtersAndFilters(this, other)
        else if (other is OverrideData) filtersAndOverrideData(this, other)
        else throw RuntimeException()

    } else if (this is OverrideData)
    {
        if (other is DimensionFilterCollection) filtersAndOverrideData(other, this)
        else if (other is OverrideData) overrideDataAndOverrideData(this, other)
        else throw RuntimeException()

    } else throw RuntimeException()
}

private fun filtersAndFilters(o1: DimensionFilterCollection, o2: DimensionFilterCollection): IDimensionFilterCollection
{
    require(o1.dimensions == o2.dimensions)

    if (o1.isEmpty()) return o2
    if (o2.isEmpty()) return o1

    val dimensions = o1.dimensions
    val filterArray = arrayOfNulls<DimensionFilter>(dimensions.count)
    for (i in 0 until o1.dimensions.count)
    {
        val filter1 = o1.getByDimensionPosition(i)
        val filter2 = o2.getByDimensionPosition(i)
        if (filter1 == null) filterArray[i] = filter2
        else if (filter2 == null) filterArray[i] = filter1
        else
        {
            // Intersects on the copy from cloneWithoutFrozen, not on filter1; e.g. {A,B} and {B,C}
            // give {B}.
            val newFilter = filter1.cloneWithoutFrozen()
            newFilter.members.retainAll(filter2.members)
            filterArray[i] = newFilter
        }
    }
    return DimensionFilterCollection.from(dimensions, filterArray)
}

private fun filtersAndOverrideData(filterCollection: DimensionFilterCollection, overrideData: OverrideData): IDimensionFilterCollection
{
    require(filterCollection.dimensions == overrideData.dimensions)

    if (filterCollection.isEmpty()) return overrideData
    if (overrideData.overrideCount == 0) return filterCollection

    val filterArray = arrayOfNulls<DimensionFilter>(filterCollection.dimensions.count)
    for (i in 0 until overrideData.count)
    {
        val filter = filterCollection.getByDimensionPosition(i)//对应维度的filter
        // -1 leaves this dimension open, so the filter, if any, is carried over as a clone.
        if (overrideData[i] == -1)
        {
            filterArray[i] = filter?.clone()
        } else
        {
            val dimension: Dimension = filterCollection.dimensions.get(i)
            // A fixed member outside the filter gives an empty filter for that dimension;
            // otherwise the filter holds only that member.
            if (filter != null && !filter.members.contains((dimension.members[overrideData[i]])))
            {
                filterArray[i] = DimensionFilter(dimension)
            } else
            {
                val filter1 = DimensionFilter(dimension)
                filter1.members.add(dimension.members[overrideData[i]])
                filterArray[i] = filter1
            }
        }
    }
    return DimensionFilterCollection.from(filterCollection.dimensions, filterArray)
}


private fun overrideDataAndOverrideData(o1: OverrideData, o2: OverrideData): IDimensionFilterCollection
{
    require(o1.dimensions == o2.dimensions)

    if (o1.overrideCount == 0) return o2
    if (o2.overrideCount == 0) return o1


    val arr = IntArray(o1.count) { o1[it] }

    for (i in 0 until o1.count)
    {
        // Merges per dimension: an open o2 keeps o1's value, a fixed o2 fills an open o1, and two
        // different fixed members give -2. Example: [3,-1,4] and [-1,7,5] give [3,7,-2].
        if (o2[i] != -1)
        {
            if (o1[i] == -1) arr[i] = o2[i]
            else if (o1[i] != o2[i]) arr[i] = -2
        }
    }

    // The count includes -2 entries, so the example gives 3.
    return OverrideMultiData(o1.dimensions, arr, arr.count { it != -1 })
}

/*
 * Decides which dimensions of a key matter when grouping target keys, then compares and hashes
 * IDimensionKeys on those positions only. buildFromFilter walks the dimensions in order. A
 * dimension whose filter pins exactly one member goes into the serializer builder as a fixed
 * member and drops out of comparison. Every other dimension is added both to the builder and to
 * the compared positions. createTargetKeyEqualityComparer then picks the comparer from how many
 * positions remain.
 */
package kd.bos.olapServer2.computingEngine

import java.util.ArrayList

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.models.DimensionFilter

internal class TargetKeyEqualityComparer(private val dimensionIndexes: IntArray, val serializers: Array<ZipIntSerializer>) : IEqualityComparer<IDimensionKeys> {

    var converter: ILongConverter<IntArray>? = null

    init {
        require(dimensionIndexes.isNotEmpty())
    }

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        for (i in dimensionIndexes) {
            if (x[i] != y[i])
                return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        var result = 1L
        for (i in dimensionIndexes) {
            val memberId = obj[i]
            // Polynomial hash over the compared positions in order, wrapping on Long overflow; for
            // positions [0] holding member 7 the result is 4999559 * 1 + 7 = 4999566.
            result = 4999559 * result + memberId
        }
        return result
    }

    companion object {
        fun buildFromFilter(cube: Cube, filter: List<DimensionFilterItem>): IEqualityComparer<IDimensionKeys> {
            return buildFromFilter(cube.dimensions, DimensionFilterCollection.from(cube.dimensions, filter))
        }


        fun buildFromFilter(dimensions: DimensionCollection, filter: DimensionFilterCollection): IEqualityComparer<IDimensionKeys> {
            // Indexed by dimension position, so a dimension without a filter reads null here; if
            // two filter items name the same dimension, the later one overwrites the earlier.
            val filterDict = arrayOfNulls<DimensionFilter>(dimensions.count)
            for (item in filter) {
                filterDict[item.dimension.position] = item
            }
            val serBuilder = ZipIntArraySerializerBuilder()
            val dimensionIndexes = ArrayList<Int>()
            for (dim in dimensions) {
                val filterItem = filterDict[dim.position]
                // Null both when the dimension has no filter and when onlyOneMember returns null;
                // either way the dimension is compared and serialized normally.
                val onlyOne = filterItem?.onlyOneMember()
                if (onlyOne != null) {
                    serBuilder.addFixedMember(onlyOne)
                } else {
                    dimensionIndexes.add(dim.position)
                    serBuilder.add(dim)
                }
            }
            return createTargetKeyEqualityComparer(dimensions.count, serBuilder, dimensionIndexes)
        }

        internal fun createTargetKeyEqualityComparer(dimensionCount: Int, serBuilder: ZipIntArraySerializerBuilder, dimensionIndexes: List<Int>): IEqualityComparer<IDimensionKeys> {
            val serializers = serBuilder.build()
            return when {
                dimensionIndexes.isEmpty() -> {
                    // every dimension is fixed to one member: compare on the first dimension only
                    TargetKeyEqualityComparer(intArrayOf(0), serializers)
                }
                // When no dimension is fixed, every position is compared, so the default comparer
                // is returned instead of a TargetKeyEqualityComparer.
                dimensionIndexes.size == dimensionCount -> {
                    DefaultEqualityComparer
                }
                else -> {
                    TargetKeyEqualityComparer(dimensionIndexes.toIntArray(), serializers)
                }
            }
        }
    }
}

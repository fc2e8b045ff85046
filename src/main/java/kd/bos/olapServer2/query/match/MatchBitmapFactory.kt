/*
 * Turns a filter tree into a tree of bitmaps over every combination of member positions of the
 * given dimensions, with each combination encoded as one integer in mixed radix. The constructor
 * computes a stride per dimension and the total size. createMatchBitmap then walks the filter
 * recursively, filling a BitSet for each dimension filter and merging children with AND or OR.
 * positionBuilder and positionArray are reused by every setBitmap call, so calls on one instance
 * must not overlap.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.match.AbstractMatchBitmap.EmptyBitmap
import kd.bos.olapServer2.query.match.AbstractMatchBitmap.FullBitmap
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kotlin.math.max

/**
 * 匹配位图工厂
 */
internal class MatchBitmapFactory constructor(dimensions: IImmutableCollection<Dimension>) {
    /**
     * Maps a dimension's position to its index in _dimensions; -1 marks positions with no
     * dimension here.
     */
    private val dimensionMap: IntArray
    private val _dimensions = dimensions;
    private val assistArray: IntArray//存放每个维度的跨度
    private val positionArray: IntArray//存放位掩码的临时数组
    private val positionBuilder: IntArraySequenceBuilder;
    /**
     * Number of encodable combinations, the product of every dimension's nextUnusedPosition; it is
     * 1 when there are no dimensions.
     */
    val size: Int

    constructor(dimensions: Array<Dimension>) : this(ImmutableArray(dimensions));

    private fun maxPosition() : Int
    {
        var maxValue = -1;
        for (elem in _dimensions)
        {
            var position = elem.position;
            maxValue = max(maxValue, position);
        }

        return maxValue + 1;
    }

    init {
        dimensionMap = IntArray(maxPosition()) { index -> -1 }
        assistArray = IntArray(_dimensions.count)
        positionArray = IntArray(_dimensions.count)
        positionBuilder = IntArraySequenceBuilder(positionArray);

        //由于存放在整形中,多维度会有溢出
        size = init();
    }

    /**
     * Walks dimensions from last to first, so each stride is the product of the sizes after it.
     * For example, sizes 3 and 4 give strides [4, 1] and size 12.
     */
    private fun init(): Int {
        var base = 1L;
        for (i in _dimensions.count - 1 downTo 0) {
            dimensionMap[_dimensions[i].position] = i;

            assistArray[i] = base.toInt();
            // multiplyExact throws ArithmeticException if the Long product overflows.
            base = Math.multiplyExact(base, _dimensions[i].members.nextUnusedPosition.toLong());
        }

        // The total must fit an Int because it is used as a BitSet size and as a bit index.
        require(base in 0..Int.MAX_VALUE) { "超出范围" }
        return base.toInt();
    }

    /**
     * Returns a node whose bitmap marks the combinations the filter can match; a null filter
     * matches everything.
     */
    fun createMatchBitmap(filter: Filter?): FilterBitmapNode {
        return when (filter) {
            null -> PartitionFilterBitmapNode(FullBitmap);
            is DimensionFilter -> {
                var index = getDimensionIndex(filter.dimension);
                // The dimension is not one of this factory's, so the bitmap stays full and the
                // node keeps the filter so it can be reapplied later.
                if (index == -1)
                {
                    //某些维度投影不存在需要返回满图
                    DimensionFilterBitmapNode(FullBitmap, filter);
                }
                else
                {
                    val bitmap : AbstractMatchBitmap;
                    // No members means no combination matches.
                    if (filter.members.isEmpty())
                    {
                        bitmap = EmptyBitmap;
                    }
                    else
                    {
                        val bitMap = BitSet(size);
                        setBitmap(index, filter, bitMap);
                        bitmap = AbstractMatchBitmap.create(bitMap);
                    }
                    PartitionFilterBitmapNode(bitmap);
                }
            }
            is AndFilter -> {
                // Each child narrows the intersection, starting from full; with no children the
                // result stays full.
                var bitmap: AbstractMatchBitmap = FullBitmap;
                var list = ArrayList<FilterBitmapNode>(filter.size);
                filter.children.forEach {
                    val child = it;
                    val node = createMatchBitmap(child)
                    list.add(node);
                    bitmap = bitmap.and(node.bitmap)
                }

                val node = AndFilterBitmapNode(bitmap);
                node.children.addAll(list);
                node;
            }
            is OrFilter -> {
                //没有子条件时按满图处理
                var bitmap: AbstractMatchBitmap = if (filter.hasChildren) EmptyBitmap else FullBitmap;
                var list = ArrayList<FilterBitmapNode>(filter.size);
                filter.children.forEach {
                    val child = it;
                    val node = createMatchBitmap(child);
                    list.add(node);
                    bitmap = bitmap.or(node.bitmap);
                }

                val node = OrFilterBitmapNode(bitmap);
                node.children.addAll(list);
                node;
            }
            else -> {
                throw NotSupportedException("错误的条件:" + filter);
            }
        }
    }

    private fun getDimensionIndex(dimension: Dimension) : Int
    {
        if (dimension.position >= dimensionMap.size)
        {
            return -1;
        }

        return dimensionMap[dimension.position];
    }

    /**
     * Marks every combination whose digit for this dimension is one of the filter's members, while
     * all other dimensions take every value. With strides [4, 1], a second dimension of size 4 and
     * member 2 on the first, bits 8, 9, 10 and 11 are set.
     */
    private fun setBitmap(index:Int, filter: DimensionFilter, bitMap: BitSet)
    {
        for(i in 0 until _dimensions.count){
            if (i != index)
            {
                var members = _dimensions[i].members;
                // A full range is valid only if member positions run from 0 to nextUnusedPosition
                // - 1 without gaps.
                require(members.realCount == members.nextUnusedPosition);
                positionBuilder.setRangeValue(i, 0, members.nextUnusedPosition - 1);
            }
        }

        if (!filter.members.isEmpty())
        {
            if (filter.members.size == 1)
            {
                positionBuilder.setFixedValue(index, filter.members.first().position);
            }
            else
            {
                var values = IntArray(filter.members.size);
                var i = 0;
                for (item in filter.members)
                {
                    values[i++] = item.position;
                }

                positionBuilder.setArrayValue(index, values);
            }
        }

        // Each step leaves one combination in positionArray, the array the builder was created
        // over; the bit index is the sum of each digit times its stride.
        val positionItr = positionBuilder.build();
        while (positionItr.next())
        {
            var position = 0;
            for(i in 0 until _dimensions.count)
            {
                val value = positionArray[i];
                position += value * assistArray[i];
            }
            bitMap.set(position);
        }
    }

    /**
     * 根据位掩码的索引获取positionKey
     */
    fun setKey(position: Int, key: IntArray) {
        // For each dimension from last to first, writes the remaining value divided by that
        // dimension's stride into key at its position slot, then subtracts that multiple; key must
        // be longer than the largest position.
        var temp = position;
        for(i in _dimensions.count - 1 downTo 0)
        {
            key[_dimensions[i].position] = temp / assistArray[i];
            temp -= key[_dimensions[i].position] * assistArray[i];
        }
    }
}

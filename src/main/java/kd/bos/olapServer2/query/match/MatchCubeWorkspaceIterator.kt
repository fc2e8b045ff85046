/*
 * Finds the partition workspaces a filter can touch and, for each one, the residual filter to run
 * inside it. The constructor builds a bitmap tree over the cube's partition dimensions. next()
 * walks the set bits of the root bitmap, decodes each bit to a key, maps the key to a partition
 * and derives that partition's filter from the tree. Read curWorkspace and curFilter only after
 * next() returns true.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 根据过滤条件搜索物理子cube
 */
internal class MatchCubeWorkspaceIterator constructor(filter: Filter?, private val cube:Cube, private val subCubeWorkspaces:Array<PartitionCubeWorkspace>) {
    private var _cubeWorkspace: PartitionCubeWorkspace? = null;
    private val key: SimpleRowKey;
    private val masterTree: FilterBitmapNode
    private val factory: MatchBitmapFactory
    private var _currentBitmapIndex = 0;
    private var _currentFilter: Filter? = null;
    /**
     * Marks partitions already visited, so each is yielded at most once even when many set bits
     * map to it.
     */
    private val returnFlg:BitSet;//某个子cube可能存在多个行满足过滤条件,但同样的也可能同一个子cube的所有行都不满足过滤条件

    /**
     * 获取当前物理子cube
     */
    val curWorkspace:PartitionCubeWorkspace
        get() {
            // Throws NullPointerException before a successful next().
            return _cubeWorkspace!!;
        }

    val curFilter:Filter?
        get() = _currentFilter;

    init {
        val dimensions = cube.partition.partitionDimensions;
        key = SimpleRowKey(cube)
        factory = MatchBitmapFactory(dimensions)
        masterTree = factory.createMatchBitmap(filter)
        // Starting at -1 makes the first nextSetBit search begin at bit 0.
        _currentBitmapIndex = -1;
        returnFlg = BitSet(subCubeWorkspaces.size);
    }

    /**
     * 根据过滤条件,与位图,动态生成针对单个原子cube的过滤条件
     */
    private fun createFilter(position:Int): Filter {
        var filter = createFilter(masterTree, position);
        // A null optimizer result is treated as no restriction.
        return MatchModelOptimizer(filter).optimize() ?: FullFilter();
    }

    private fun createFilter(node: FilterBitmapNode, position: Int) : Filter
    {
        // A condition on a non-partition dimension cannot be settled per partition, so it is
        // copied into the partition's filter.
        if (node is DimensionFilterBitmapNode)
        {
            val filter = DimensionFilter(node.filter.dimension);
            filter.members.addAll(node.filter.members);
            return filter;
        }
        else if (node is PartitionFilterBitmapNode)
        {
            // A partition-dimension condition is settled by whether the current combination's bit
            // is set.
            return if (node.bitmap.isMark(_currentBitmapIndex)) {
                FullFilter()
            } else {
                EmptyFilter()
            }
        }
        else
        {
            // An unmarked container cannot match this combination; a marked one is rebuilt from
            // its children.
            if (node.bitmap.isMark(_currentBitmapIndex))
            {
                val cur: ContainerFilter = when (node) {
                    is AndFilterBitmapNode -> {
                        AndFilter()
                    }
                    is OrFilterBitmapNode -> {
                        OrFilter()
                    }
                    else -> {
                        throw NotSupportedException();
                    }
                }

                node.children.forEach {
                    cur.add(createFilter(it, position));
                }
                return cur;
            }
            else
            {
                return EmptyFilter();
            }
        }
    }

    fun next(): Boolean {
        var newFilter:Filter
        val matchResult = masterTree.bitmap;
        //判断某个维度成员是否命中规则
        _currentBitmapIndex = matchResult.nextSetBit(_currentBitmapIndex + 1);
        // Stops on a negative index or on one at or past factory.size.
        while (_currentBitmapIndex >= 0 && _currentBitmapIndex < factory.size) {
            factory.setKey(_currentBitmapIndex, key.array);
            val position = cube.partition.getPartitionPosition(key);
            if (!returnFlg[position])
            {
                //未处理过的子cube
                returnFlg[position] = true;
                newFilter = createFilter(_currentBitmapIndex);
                _cubeWorkspace = subCubeWorkspaces[position];
                // A partition with no workspace, or whose filter cannot match, stays marked and is
                // skipped.
                if (_cubeWorkspace != null && newFilter !is EmptyFilter)
                {
                    // FullFilter becomes null, meaning the whole workspace matches.
                    _currentFilter = if (newFilter is FullFilter) null else newFilter;
                    return true;
                }
            }

            _currentBitmapIndex = matchResult.nextSetBit(_currentBitmapIndex + 1)
        }

        return false;
    }
}

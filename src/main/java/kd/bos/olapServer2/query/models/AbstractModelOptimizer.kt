/*
 * Simplifies a tree of And/Or/dimension filters in place. walk visits each node's children last to
 * first, then visits the node itself. At each node it tries the subclass's steps in index order
 * until one returns a replacement. That replacement is spliced into the parent and walked again,
 * so rewrites cascade until no step changes anything. optimize then returns the new root, or null
 * when the whole tree was removed. Temporary child lists come from a ListPool, and one capacity-9
 * pool is passed between instances through an atomic slot: a constructor empties the slot and
 * optimize refills it.
 */
package kd.bos.olapServer2.query.models

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension

/**
 * Subclasses choose which steps run, and in what order, through stepCount and getStep; filter is
 * the root to rewrite and is modified in place.
 */
abstract class AbstractModelOptimizer(val filter: Filter?) {

    /**
     * getAndSet leaves the slot null, so an instance built while another holds the shared pool
     * gets a private pool of 4 lists instead; two instances never receive the shared pool from
     * this line at the same time.
     */
    private val _listPool = staticListPool.getAndSet(null) ?: ListPool(4)

    fun optimize(): Filter? {
        val result = walk(filter);
        // Only the shared pool has capacity 9, and compareAndSet puts it back only if the slot is
        // empty; if walk throws, this line is skipped and later instances use their own pools.
        if (_listPool.capacity == 9) staticListPool.compareAndSet(null, _listPool);
        return result;
    }

    protected abstract val stepCount: Int

    protected abstract fun getStep(stepIndex: Int) : (Filter)->ReplaceResult;

    /**
     * Copies the children into a pooled list so callers iterate a snapshot while steps and
     * recursive walks add or remove children of the same container; the caller must release the
     * list.
     */
    private fun getChildrenArray(current: ContainerFilter): FilterList {
        //查询当前节点的子节点
        val children = _listPool.getList()
        current.children.forEach { children.add(it); }
        return children;
    }

    /**
     * Returns what stands in place of current: current when no step fired, the walked result of
     * its replacement, or null when it was deleted. Calls on children ignore the return value
     * because replaceChildren has already changed the parent.
     */
    private fun walk(current: Filter?): Filter? {
        if (current == null) return null;

        // 先从叶子节点开始处理
        if (current.hasChildren) {
            if (current !is ContainerFilter) throw NotSupportedException()
            val children = getChildrenArray(current)
            // Walking the snapshot last to first lets a step delete the child being visited, or
            // merge it into an earlier sibling not yet walked, without disturbing the loop.
            for (i in (children.size - 1) downTo 0) {
                val child = children[i]
                walk(child)
            }
            _listPool.release(children)
        }

        // Null for the root; then replacements are attached nowhere and reach the caller only
        // through the return value.
        val parent = current.parent as? ContainerFilter

        // 处理优化项自己
        run {
            var i = 0
            val stepCount = stepCount
            while (i < stepCount) {
                val replaceFun = getStep(i++)
                val item2 = replaceFun(current!!)
                // NotChanged is matched by identity, and a result whose newChild is current also
                // counts as no change. NullResult passes because its null newChild differs from
                // current, so the node is removed; with no new nodes, walk returns null.
                if (item2 != NotChanged && item2!!.newChild != current) {
                    //更新当前结点
                    val newChildren = replaceChildren(item2, parent, current)
                    //结果集
                    var result: Filter? = null
                    //优化所有子项
                    for (i in (newChildren.size-1) downTo 0) {
                        val child = newChildren[i]
                        val newChild = walk(child)
                        // Each spliced node is walked again so later steps see the rewritten
                        // shape; the result kept is the first non-null one in this reverse loop,
                        // which is the last surviving new node, and for a replaced root it becomes
                        // the new root.
                        if (newChild != null && result == null) result = newChild
                    }
                    //回收
                    _listPool.release(newChildren)
                    //返回，终止遍历
                    return result;
                }
            }
        }
        // Reached when no step replaced the node; a step may still have edited it, e.g. andOrStep
        // removing an Or child without shrinking any member set.
        return current
    }

    /**
     * Removes current from parent, then adds newChild (if any) and each of newChildren, returning
     * the same nodes in a pooled list for walk to re-walk and release. Example: flattening inner
     * And(A,B) inside And(X, inner) leaves the parent holding X, A and B.
     */
    private fun replaceChildren(result: ReplaceResult, parent: ContainerFilter?, current: Filter): FilterList {
        val newChildren = _listPool.getList()
        if (result.newChild != null) {
            parent?.remove(current)
            parent?.add(result.newChild)
            newChildren.add(result.newChild)
        } else {
            parent?.remove(current)
        }

        result.newChildren?.let { children ->
            for (child in children) {
                parent?.add(child)
                newChildren.add(child)
            }
        }
        return newChildren
    }

    ///--------------------------------------------
    /// Steps
    ///--------------------------------------------

    // 移除关键字：空容器
    // 将单个子项的容器提升到上级
    protected fun removeEmptyContainerStep(current: Filter): ReplaceResult {
        // An empty container yields NullResult and is deleted; a container with one child gives
        // that child back, so And(A) becomes A in the parent and A is walked again.
        if (current is ContainerFilter) {

            // 空容器
            if (!current.hasChildren) { // 删除空容器
                return NullResult
            }

            // 只有单个子项，直接将子项拿出来置换容器
            if (current.size == 1) {
                val children = getChildrenArray(current)
                val theOnce = children[0]
                _listPool.release(children)
                // The child is detached before being returned so replaceChildren can add it to the
                // grandparent.
                current.remove(theOnce)
                return ReplaceResult(theOnce) // 与当前容器节点置换
            }
        }
        return NotChanged
    }

    // 相同的维度属性，合并
    protected fun mergeSameDimensionStep(current: Filter): ReplaceResult {
        // Scans the parent's children from the first. If a DimensionFilter on the same dimension
        // comes before current, current's members are folded into that earlier sibling and current
        // is deleted. Example under And: D{1,2} then D{2,3} leaves D{2}; under Or it leaves
        // D{1,2,3}.
        val parent = current.parent
        if (current is DimensionFilter && parent != null) {
            for (child in parent.children) {
                if (child === current) return NotChanged // 遇到自己（相同的维度放在不同的位置，前面只保存了一个）
                if (child is DimensionFilter) {
                    // 合并相同维度的属性
                    if (child.dimension == current.dimension) {
                        // And类型取交集，Or类型取并集 ...
                        if (parent is AndFilter) {
                            child.members.retainAll(current.members) // child 继续存在
                        } else if (parent is OrFilter) {
                            child.members.addAll(current.members) // child 继续存在
                        } else {
                            // Any parent other than And or Or is rejected, but only once a
                            // duplicate dimension has been found.
                            throw NotSupportedException()
                        }
                        return NullResult // 删除当前节点
                    }
                }
            }
        }
        return NotChanged
    }

    // AND下的空维度结点
    protected fun nullAndDimensionStep(current: Filter): ReplaceResult {
        // An And holding a dimension filter with no members is replaced by that empty filter,
        // since nothing satisfies the conjunction; the And and its other children leave the tree.
        if (current is AndFilter) {
            for (elem in current.children) {
                if (elem is DimensionFilter && elem.members.isEmpty()) {
                    current.remove(elem)
                    return ReplaceResult(elem)
                }
            }
        }
        return NotChanged
    }

    // OR下的空维度结点
    protected fun nullOrDimensionStep(current: Filter): ReplaceResult {
        val parent = current.parent
        val parentOr = parent as? OrFilter
        if (current is DimensionFilter && parentOr != null && current.members.isEmpty()) {
            if (current.parent == null || parentOr.size == 1) { //如果size==1 则 maybe 存在空的OR 需要继续优化
                return NotChanged
            }
            // With siblings present, an empty member set adds nothing to the union, so the node is
            // deleted.
            return NullResult
        }
        return NotChanged
    }

    // 选中了所有成员
    protected fun dealAllStep(current: Filter): ReplaceResult {
        // When the member count equals dimension.members.realCount, the filter is deleted unless
        // its parent is an Or. A root filter (null parent) also qualifies, and walk then returns
        // null.
        if (current is DimensionFilter && current.parent !is OrFilter && current.members.size == current.dimension.members.realCount) {
            return NullResult
        }
        return NotChanged
    }
    //砍一刀：砍掉过长的树结构，变成宽结构
    //(((A and B) and C) and D) ==> (A and B and C and D)
    protected fun scissorsTreeStep(current: Filter): ReplaceResult {
        // Only an And directly under an And, or an Or under an Or, is flattened. Its children are
        // copied out, detached and returned as newChildren with a null newChild, so
        // replaceChildren removes current and adds them to the parent.
        if (current is ContainerFilter) {
            if (current is AndFilter && current.parent is AndFilter
                || current is OrFilter && current.parent is OrFilter) {
                //分给父层的节点
                val newChildren = _listPool.getList()
                //添加所有子节点
                for (child in current.children) newChildren.add(child)
                //全部移除
                for (child in newChildren) current.remove(child)
                //返回新数据
                val array = newChildren.toTypedArray()
                // toTypedArray copies into a fresh array, so releasing the pooled list does not
                // clear what is returned.
                _listPool.release(newChildren)
                return ReplaceResult(null, array)
            }
        }
        return NotChanged
    }

    // AND下的OR：按同级维度条件收窄OR内成员；若OR已被同级条件蕴含则移除
    protected fun andOrStep(current: Filter): ReplaceResult {
        // Indexes the And's dimension children by dimension name (a later child with the same name
        // overwrites the map entry) and collects its Or children.
        if (current is ContainerFilter && current is AndFilter) {
            var isChange = false
            val dimMap = HashMap<String, Filter>()
            val orFilterList = _listPool.getList()
            for (child in current.children) {
                if (child is DimensionFilter) {
                    dimMap[child.dimension.name] = child
                }
                if (child is ContainerFilter && child is OrFilter) {
                    orFilterList.add(child)
                }
            }
            // Each dimension grandson is intersected with the sibling on its dimension. The Or is
            // removed only if every grandson has such a sibling and ends up equal in size to it;
            // an Or with no children also passes. Example: And(D{1,2}, Or(D{1,2,3})) narrows to
            // D{1,2} and drops the Or.
            for (orFilter in orFilterList) {
                var cutOrFilter = true
                for (grandson in orFilter.children) {
                    if (grandson is DimensionFilter) {
                        val beforeSize = grandson.members.size
                        val hasDim = dimMap[grandson.dimension.name] as DimensionFilter?
                        if (hasDim != null) {
                            grandson.members.retainAll(hasDim.members)
                            if (grandson.members.size != beforeSize) {
                                isChange = true
                            }
                            if (grandson.members.size != hasDim.members.size) {
                                cutOrFilter = false
                            }
                        } else {
                            cutOrFilter = false
                        }
                    } else {
                        cutOrFilter = false
                    }
                }
                if (cutOrFilter) {
                    current.remove(orFilter)
                }
            }
            _listPool.release(orFilterList)
            // When a set shrank, all children move into a fresh AndFilter. Returning a different
            // node is what makes walk splice and re-walk the subtree, since returning current
            // counts as no change.
            if (isChange) {
                val result = AndFilter()
                val children = _listPool.getList()
                for (item in current.children) {
                    children.add(item)
                }
                for (child in children) {
                    current.remove(child)
                }
                for (child in children) {
                    result.add(child)
                }
                _listPool.release(children)
                return ReplaceResult(result)
            }
        }
        return NotChanged
    }


    /**
     * Two DimensionFilters are compared by member sets only: the larger wins if it contains the
     * smaller, e.g. {1,2,3} vs {2,3} gives ({1,2,3}, null). Against an And, the first child on the
     * identical Dimension decides. A null first means no merge.
     */
    private fun compareFilter(filterA: DimensionFilter, filterB: Filter): Pair<Filter?, Filter?> {
        if (filterB is DimensionFilter) {
            return if (filterA.members.size>=filterB.members.size)
                if (filterA.members.containsAll(filterB.members)) Pair(filterA, null) else Pair(null, null)
            else
                if (filterB.members.containsAll(filterA.members)) Pair(filterB, null) else Pair(null, null)
        } else if (filterB is AndFilter) {
            for (child in filterB.children) {
                if (child is DimensionFilter && filterA.dimension === child.dimension) {
                    return if (filterA.members.containsAll(child.members)) Pair(filterA, null) else Pair(null, null)
                }
            }
            return Pair(null, null)
        } else {
            return Pair(null, null)
        }
    }

    /**
     * Rejects anything but DimensionFilter or AndFilter; a dimension on either side goes to the
     * overload above with the dimension first, and two Ands go to the ContainerFilter overload.
     */
    private fun compareFilter(filterA: Filter, filterB: Filter): Pair<Filter?, Filter?> {
        if (filterA !is DimensionFilter && filterA !is AndFilter
            || filterB !is DimensionFilter && filterB !is AndFilter) {
            throw  IllegalArgumentException("${filterA}和${filterB}必须是DimensionFilter或者AndFilter", )
        }
        return if (filterA is DimensionFilter) {
            compareFilter(filterA, filterB)
        }
        else if (filterB is DimensionFilter) {
            compareFilter(filterB, filterA)
        }
        else if (filterA is AndFilter && filterB is AndFilter) {
            compareFilter(filterA, filterB)
        }
        else Pair(null, null)
    }

    /**
     * Factors two And terms of an Or. A filterB child is common when filterA has a child on its
     * dimension with an equal member set. A non-dimension child in filterB, or no common
     * dimension, yields (null, null) without touching the tree.
     */
    private fun compareFilter(filterA: ContainerFilter, filterB: ContainerFilter): Pair<Filter?, Filter?> {
        val dimMap = HashMap<Dimension, Filter>()
        for (child in filterA.children) {
            if (child is DimensionFilter) {
                dimMap[child.dimension] = child
            }
        }
        val removeChild = _listPool.getList()
        val sameDimName = HashSet<Dimension>()
        for (child in filterB.children) {
            if (child !is DimensionFilter) {
                return Pair(null, null)
            } else {
                val temp = dimMap[child.dimension] as DimensionFilter?
                if (temp != null && temp.members.containsAll(child.members) && child.members.containsAll(temp.members)) {
                    removeChild.add(child)
                    sameDimName.add(child.dimension)
                } else {
                    dimMap.remove(child.dimension)
                }
            }
        }
        for (elem in removeChild) {
            filterB.remove(elem)
        }
        _listPool.release(removeChild)
        if (sameDimName.isNotEmpty()) {
            val sameList = _listPool.getList()
            for (elem in filterA.children) {
                if (elem is DimensionFilter && sameDimName.contains(elem.dimension)) {
                    sameList.add(elem)
                }
            }
            // The common filters are moved out of filterA into a new And, and both terms are then
            // detached from their parent Or.
            val sameNode = AndFilter()
            for (elem in sameList) {
                val parent = elem.parent as ContainerFilter
                parent.remove(elem)
                sameNode.add(elem)
            }
            _listPool.release(sameList)
            var diffNode = OrFilter()
            if (filterA.parent != null) {
                (filterA.parent as ContainerFilter).remove(filterA)
            }
            if (filterB.parent != null) {
                (filterB.parent as ContainerFilter).remove(filterB)
            }
            // A term with nothing left was implied by the other, e.g. (D{1} and E{2}) or D{1}, so
            // only the common part survives.
            if (filterA.size == 0 || filterB.size == 0) return Pair(sameNode, null)
            // Leftovers go into an Or: a single leftover child is used directly (an Or child
            // becomes the diff itself), a larger remainder goes in as its whole And.
            if (filterA.size == 1) {
                val child = filterA.children.next()
                filterA.remove(child)
                if (child is OrFilter) {
                    diffNode = child
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(filterA)
            }
            if (filterB.size == 1) {
                val child = filterB.children.next()
                filterB.remove(child)
                // A single leftover dimension from filterB is unioned into a leftover on the same
                // dimension and added only if not merged. Example: (D{1} and E{2}) or (D{1} and
                // E{3}) gives (And(D{1}), Or(E{2,3})).
                if (child is DimensionFilter ) {
                    for (elem in diffNode.children) {
                        if (elem is DimensionFilter && child.dimension == elem.dimension) {
                            elem.members.addAll(child.members)
                            child.members.clear()
                            break
                        }
                    }
                    if (child.members.isNotEmpty()) diffNode.add(child)
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(filterB)
            }
            return Pair(sameNode, diffNode)
        }
        return Pair(null, null)
    }

    // 提取OR下各AND节点的公共维度条件：(A and B) or (A and C) ==> A and (B or C)
    protected fun orDistributionStep(current: Filter): ReplaceResult {
        // Acts only on an Or with at least two children, all DimensionFilters or Ands of
        // DimensionFilters, including at least one And.
        if (current is OrFilter && current.size>=2) {
            var noAndFlg = true;
            val children = LinkedList<Filter>()
            for (ele in current.children) {
                if (ele is AndFilter || ele is DimensionFilter) {
                    if (ele is AndFilter) {
                        noAndFlg = false
                        for(son in ele.children) {
                            if (son !is DimensionFilter) {
                                return NotChanged
                            }
                        }
                    }
                    children.add(ele);
                } else {
                    return NotChanged
                }
            }
            if (noAndFlg) {
                return NotChanged
            }
            // Folds the terms left to right: leftNode holds the merged result so far, and each
            // next term is compared with it.
            var leftNode: Filter? = children.pop()
            var otherNode: Filter = OrFilter()
            for (child in children) {
                if (leftNode == null) {
                    return NotChanged;
                }
                val pair = compareFilter(leftNode!!, child);
                val compareResult = pair.first
                val addElem = pair.second;
                if (compareResult == null) {
                    return  NotChanged;
                }
                // No diff means one term absorbed the other, so the absorbing term becomes the
                // accumulator.
                if (addElem == null) {
                    leftNode = compareResult;
                } else {
                    // The common And becomes the accumulator, with the diff Or appended, or just
                    // its child when it has one child. Continuing the example above gives
                    // And(D{1}, E{2,3}).
                    otherNode = addElem;
                    val temp = compareResult as ContainerFilter
                    if ((addElem as  ContainerFilter).size == 1) {
                        val elem = addElem.children.next();
                        addElem.remove(elem)
                        temp.add(elem);
                    }
                    else temp.add(addElem)
                    leftNode = temp;
                }
            }
            if (leftNode == null) {
                return NotChanged;
            }
            ///简化后维度如果全选了则删除这个节点
            if ((otherNode as ContainerFilter).size == 0) {
                if (leftNode is ContainerFilter) {
                    val removeChild = _listPool.getList()
                    for (child in leftNode.children) {
                        if (child is DimensionFilter && child.members.size == child.dimension.members.realCount) {
                            removeChild.add(child);
                        }
                    }
                    for (elem in removeChild) {
                        leftNode.remove(elem)
                    }
                    if (leftNode.size == 0) {
                        return NullResult;
                    }
                }
            }
            return ReplaceResult(leftNode)
        }
        return NotChanged
    }

    /// (AlwaysTrue or A) => AlwaysTrue
    /// (AlwaysFalse and A) => AlwaysFalse
    protected fun removeFullEmptyFilterStep(current: Filter): ReplaceResult {
        // An Or holding a FullFilter is replaced by that FullFilter, and an And holding an
        // EmptyFilter by that EmptyFilter; the node is detached first, and only the first match is
        // used.
        if (current is OrFilter) {
            val fullNode = current.children.firstOrNull { it is FullFilter };
            if (fullNode != null) {
                current.remove(fullNode);
                return ReplaceResult(fullNode, null);
            }
        }
        if (current is AndFilter) {
            val emptyNode = current.children.firstOrNull { it is EmptyFilter };
            if (emptyNode != null) {
                current.remove(emptyNode);
                return ReplaceResult(emptyNode, null);
            }
        }
        return NotChanged
    }

    //// (AlwaysTrue and A) => A
    //// (AlwaysFalse or A) => A
    protected fun removeFullEmptyFilter2Step(current: Filter): ReplaceResult {
        val parent = current.parent;
        // A FullFilter under an And, or an EmptyFilter under an Or, is deleted when it has
        // siblings; as the only child it is kept so the container is not emptied.
        if (current is FullFilter && parent is AndFilter) {
            return if (parent.size == 1) NotChanged else NullResult;
        }
        if (current is EmptyFilter && parent is OrFilter) {
            return if (parent.size == 1) NotChanged else NullResult;
        }
        return NotChanged
    }

    /**
     * children is consumed as an Iterator, so this helper advances it only up to the first match
     * and returns null when none matches.
     */
    private inline fun <T> Iterator<T>.firstOrNull(existFun: (T) -> Boolean): T? {
        for (item in this) {
            if (existFun(item)) return item
        }
        return null
    }

    /**
     * newChild takes current's place in the parent and newChildren are added after it; with both
     * null the node is deleted.
     */
    class ReplaceResult(val newChild: Filter?, val newChildren: Array<Filter>? = null)

    /**
     * Growable scratch array: the first add allocates 2 slots and each later overflow doubles the
     * length.
     */
    private class FilterList : Iterable<Filter> {

        override fun iterator(): Iterator<Filter> {
            return Itr();
        }

        private var _array = arrayOf<Filter?>()

        fun add(item: Filter) {
            val index = _count
            if (index == _array.size) {
                _array = if (index == 0) arrayOfNulls<Filter>(2) else _array.copyOf(index * 2)
            }
            _array[index] = item
            _count++
        }

        operator fun get(index: Int): Filter {
            require(index in 0 until _count)
            return _array[index]!!
        }

        /**
         * Only resets the count; the backing array keeps its length, and later adds overwrite old
         * entries.
         */
        fun clear() {
            _count = 0
        }

        private var _count = 0

        private inner class Itr : Iterator<Filter> {
            internal var cursor = 0
            /**
             * _count is read live, so items added during iteration are visited too.
             */
            override fun hasNext(): Boolean =  cursor !=  _count
            override fun next(): Filter {
                val i = cursor
                if (i >= _count) throw NoSuchElementException()
                cursor = i + 1; return _array[i]!!;
            }
        }

        val size: Int get() = _count

        fun toTypedArray() = Array(_count){ _array[it]!! }

    }
    /**
     * Lends lists as a stack, where _count is the number lent. When all pooled lists are out,
     * getList returns a new unpooled one. release stores the returned list in the top lent slot,
     * so callers release in reverse order of getting.
     */
    private class ListPool(initialCapacity: Int) {

        private val arrays = Array(initialCapacity) { FilterList() }

        private var _count = 0

        fun getList(): FilterList {
            val list = if (_count == arrays.size) FilterList() else arrays[_count++]
            return list
        }

        fun release(list: FilterList) {
            // With nothing lent, a released list is simply dropped.
            if (_count > 0) {
                list.clear()
                arrays[--_count] = list
            }
        }

        val capacity : Int get() = arrays.size;
    }

    companion object {
        /**
         * NotChanged and NullResult hold the same data; walk tells them apart only by identity.
         */
        private val NotChanged = ReplaceResult(null)
        private val NullResult = ReplaceResult(null)

        /**
         * Capacity 9 marks this shared pool apart from the 4-list pools built when the slot is
         * empty.
         */
        private val staticListPool = AtomicReference<ListPool?>(ListPool(9));
    }
}

/*
 * Builds a tree of dimension-key filters, where container filters hold child filters and each
 * child points back to one parent. Freezing marks a node and its whole subtree as read-only, and
 * subclasses call checkIsFrozen before changing state. The and/or combinators flatten same-kind
 * containers into one new container and empty the operands they absorb, so an operand should not
 * be reused afterwards.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter

/**
 * 过滤器基类
 */
abstract class Filter :IDimensionKeysFilter{
    constructor(isFrozen: Boolean = false){
        _isFrozen = isFrozen
    }

    /**
     * Set only by the constructor or by freeze, and this class never resets it to false.
     */
    private var _isFrozen:Boolean
    private var _parent:Filter? = null
    val parent:Filter?
        get() = _parent

    /**
     * 指派父级
     */
    protected fun assignParent(child:Filter){
        // A filter may belong to only one parent, so it must be detached with removeParent before
        // it goes under another container.
        if(child._parent != null)
            throw IllegalArgumentException("${child} has a parent.")

        // The container must already report hasChildren, so the child is expected to be stored
        // before its parent link is set.
        if(!hasChildren)
            throw IllegalArgumentException("${this} must add me before.")

        child._parent = this
    }

    /**
     * 移除父级
     */
    protected fun removeParent(child:Filter){
        // This check runs only when JVM assertions are enabled; otherwise the link is cleared
        // without any verification.
        assert(child.parent == this){
            "${child} not in my children."
        }
        child._parent = null
    }

    /**
     * 是否有孩子
     */
    abstract val hasChildren:Boolean
    /**
     * 子级迭代器
     */
    abstract val children:Iterator<Filter>

    /**
     * 冻结过滤器
     */
    open fun freeze(){
        // A node that is already frozen is skipped without visiting its children, so the recursion
        // stops at subtrees that were frozen earlier.
        if(!_isFrozen){
            _isFrozen = true
            if(hasChildren) {
                for (child in children) {
                    child.freeze()
                }
            }
        }
    }
    val isFrozen:Boolean
        get(){return _isFrozen;}

    /**
     * 检测是否被冻结，被冻结后，安全起见，不可修改
     */
    protected fun checkIsFrozen(){
        // Throws on any change after freeze, including on children that were frozen through their
        // parent.
        if(isFrozen)
            throw IllegalArgumentException("${this} is isFrozen.")
    }

    /**
     * 条件相交
     * @param  filter 另一个过滤器
     * @return 复合过滤器
     */
    fun and(filter:Filter):Filter{
        val result = AndFilter()
        // An AndFilter operand is flattened by copying out its children and then clearing it. For
        // example, (A and B).and(C) gives one AndFilter holding A, B and C instead of nesting, and
        // the first AndFilter is left empty.
        val left = if (this is AndFilter) {
            val list = ArrayList<Filter>()
            if(this.hasChildren) {
                for (item in this.children) {
                    list.add(item)
                }
                this.clear()
            }
            list
        }else{listOf<Filter>(this)}

        val right = if (filter is AndFilter) {
            val list = ArrayList<Filter>()
            if(filter.hasChildren) {
                for (item in filter.children) {
                    list.add(item)
                }
                filter.clear()
            }
            list
        }else{listOf<Filter>(filter)}

        // The total is one only when an operand was an AndFilter. For example, emptyAnd.and(C)
        // returns C itself without wrapping it, while two empty AndFilters give an empty result.
        if((left.size + right.size) == 1)
            return (if(left.size == 1) left[0] else right[0])

        for (item in left)
            result.add(item)

        for (item in right)
            result.add(item)

        return result
    }

    /**
     * 条件取并
     * @param  filter 另一个过滤器
     * @return 复合过滤器
     */
    fun or(filter:Filter):Filter{
        val result = OrFilter()
        // Uses the same flattening and single-item shortcut as and, with OrFilter: (A or B).or(C)
        // yields one OrFilter of A, B and C and empties the first.
        val left = if (this is OrFilter) {
            val list = ArrayList<Filter>()
            if(this.hasChildren) {
                for (item in this.children) {
                    list.add(item)
                }
                this.clear()
            }
            list
        }else{listOf<Filter>(this)}

        val right = if (filter is OrFilter) {
            val list = ArrayList<Filter>()
            if(filter.hasChildren) {
                for (item in filter.children) {
                    list.add(item)
                }
                filter.clear()
            }
            list
        }else{listOf<Filter>(filter)}

        if((left.size + right.size) == 1)
            return (if(left.size == 1) left[0] else right[0])

        for (item in left)
            result.add(item)

        for (item in right)
            result.add(item)

        return result
    }

    private inline fun <reified T:ContainerFilter>join(filter:Filter, result:T):Filter{
        val left:List<Filter> = if (this is T) {
            val list = ArrayList<Filter>()
            if(this.hasChildren) {
                for (item in this.children) {
                    list.add(item)
                }
                this.clear()
            }
            list
        }else{listOf<Filter>(this)}

        val right = if (filter is T) {
            val list = ArrayList<Filter>()
            if(filter.hasChildren) {
                for (item in filter.children) {
                    list.add(item)
                }
                filter.clear()
            }
            list
        }else{listOf<Filter>(filter)}

        if((left.size + right.size) == 1)
            return (if(left.size == 1) this else filter)

        for (item in left)
            result.add(item)

        for (item in right)
            result.add(item)

        return result
    }

    private inline fun <reified T:ContainerFilter>childrenToList(filter:Filter):List<Filter>{
        return if(filter is T) {
            val list = ArrayList<Filter>()
            if(filter.hasChildren) {
                for (item in filter.children) {
                    list += item
                }
                filter.clear()
            }
            list
        }else{listOf<Filter>(filter)}
    }
}

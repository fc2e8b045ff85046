/*
 * Base class for filters that hold an ordered list of child filters and join them with a keyword.
 * Every mutation first calls checkIsFrozen, and parent links are kept in step with membership: add
 * assigns the parent, remove and clear detach it. Subclasses provide the keyword and the match
 * logic.
 */
package kd.bos.olapServer2.query.models

/**
 * 容器过滤器：持有子过滤器，由子类决定子项之间的组合方式（and / or）
 */
abstract class ContainerFilter : Filter() {
    private val _children = ArrayList<Filter>()

    /**
     * 组合关键字，用于输出
     */
    abstract val keyword: String

    override val hasChildren: Boolean
        get() = _children.isNotEmpty()

    override val children: Iterator<Filter>
        get() = _children.iterator()

    /**
     * 子项个数
     */
    val size: Int
        get() = _children.size

    /**
     * 添加子项，并指派父级
     */
    fun add(filter: Filter) {
        // The frozen check runs before any change, so a frozen container's list and its children's
        // parents stay as they were.
        checkIsFrozen()
        _children.add(filter)
        assignParent(filter)
    }

    /**
     * 移除子项，并移除其父级
     */
    fun remove(filter: Filter) {
        checkIsFrozen()
        // The parent is cleared only if the filter was actually in the list.
        if (_children.remove(filter)) {
            removeParent(filter)
        }
    }

    /**
     * 移除所有子项
     */
    fun clear() {
        checkIsFrozen()
        // Parents are detached before the list is emptied, because the loop needs the list
        // contents.
        for (child in _children) {
            removeParent(child)
        }
        _children.clear()
    }

    override fun toString(): String {
        // For example, two children a and b with keyword "and" give "(a and b)"; with no children
        // the result is "()".
        return _children.joinToString(" $keyword ", "(", ")")
    }
}

/*
 * Builds a dependency graph whose nodes are keyed by each item's integer id. The constructor turns
 * every item and its dependencies into nodes and edges, then computes each node's generation
 * (depth below roots) and level (height above leaves) and freezes its adjacency lists into arrays.
 * Afterwards, lookups by id return a node's data, parents or children.
 */
package kd.bos.olapServer2.metadata.dependencies

import kd.bos.olapServer2.collections.IntMaps

/**
 * 有向非环图
 * @param TData 图中元素保存的数据类型
 */
class DirectedAcyclicDiagram<TData> : IDependencyDiagram<TData> {

    /**
     * This is a var because addOrUpdate returns the map to use from then on, which must be stored
     * back.
     */
    private var _nodes: IntMaps.ArrayIntMap<Node<TData>>
    private val getId: (TData) -> Int

    private fun build() {
        _nodes.foreach { _, value ->
            value.build()
        }
    }

    constructor(items: Iterable<Pair<TData, Iterable<TData>?>>
                , maxId: Int
                , getId: (TData) -> Int) {
        this.getId = getId
        // The map is sized maxId + 1 so that ids 0..maxId fit.
        this._nodes = IntMaps.create(maxId + 1)

        for ((key, value) in items) {
            add(key, value)
        }

        // This runs only after every edge exists, because generation and level are cached on first
        // computation and would otherwise miss later edges.
        build()
    }

    /**
     * 向图中添加元素
     * @param item      添加的元素
     * @param children  添加元素依赖的元素
     */
    private fun add(item: TData, children: Iterable<TData>?) {
        // Edges point from the item to each dependency. The dependency records the item as a
        // parent, and the item records the dependency as a child.
        val currentNode = getOrCreateNode(item)
        children?.forEach {
            val node = getOrCreateNode(it)
            (node.parents ?: ArrayList<Node<TData>>()
                    .also {
                        node.parents = it
                    }).add(currentNode)
            (currentNode.children ?: ArrayList<Node<TData>>()
                    .also {
                        currentNode.children = it
                    }).add(node)
        }
    }

    /**
     * One node is kept per id, so an item listed both as a key and as a dependency shares a single
     * node.
     */
    private fun getOrCreateNode(item: TData): Node<TData> {
        val id = getId(item)
        var node = _nodes.get(id)
        if (node == null) {
            node = Node(id, item)
            _nodes = _nodes.addOrUpdate(id, node)
        }
        return node
    }

    fun getData(id: Int): TData? {
        return _nodes.get(id)?.data
    }

    /**
     * Returns null both for an unknown id and for a node with no parents.
     */
    override fun getParents(id: Int): Array<IDependencyDiagram.INode<TData>>? {
        return _nodes.get(id)?.parentsArray
    }

    fun getChildren(id: Int): Array<IDependencyDiagram.INode<TData>>? {
        return _nodes.get(id)?.childrenArray
    }

    /**
     * 图中的节点
     */
    private class Node<TData>(override val id: Int, override val data: TData) : IDependencyDiagram.INode<TData> {

        /**
         * 依赖该节点的上级
         */
        var parents: MutableList<Node<TData>>? = null
        /**
         * 该节点依赖的下级
         */
        var children: MutableList<Node<TData>>? = null

        /** 世代 */
        override var generation = -1
        /** 层级 */
        override var level = -1

        var parentsArray: Array<IDependencyDiagram.INode<TData>>? = null
        var childrenArray: Array<IDependencyDiagram.INode<TData>>? = null

        /**
         * 计算图元素的世代
         * @return 世代值
         */
        private fun calcGeneration(): Int {
            // Memoized. A node with no parents gets 1, and any other node gets its deepest parent
            // plus 1. Example: if A depends on B and B on C, then A=1, B=2, C=3.
            if (generation < 0) {
                val ps = parents
                generation = if (ps?.isNotEmpty() == true) {
                    var parentMaxGen = -1
                    for (parent in ps) {
                        parentMaxGen = Math.max(parentMaxGen, parent.calcGeneration())
                    }
                    parentMaxGen + 1
                }
                else 1
            }
            return generation
        }

        /**
         * 计算图元素的层级
         * @return 层级值
         */
        private fun calcLevel(): Int {
            // A node with no children gets 0, and any other node gets its highest child plus 1. In
            // the A→B→C chain, C=0, B=1, A=2.
            if (level < 0) {
                val cr = children
                level = if (cr?.isNotEmpty() == true) {
                    var childrenMaxLevel = -1
                    for (child in cr) {
                        childrenMaxLevel = Math.max(childrenMaxLevel, child.calcLevel())
                    }
                    childrenMaxLevel + 1
                }
                else 0
            }
            return level
        }

        fun build() {
            calcGeneration()
            calcLevel()
            // The arrays stay null for nodes without edges in that direction.
            parents?.let {
                parentsArray = Array(it.size) {
                    _index ->
                        it[_index]
                }
            }
            children?.let {
                childrenArray = Array(it.size) {
                    _index ->
                        it[_index]
                }
            }
        }
    }
}

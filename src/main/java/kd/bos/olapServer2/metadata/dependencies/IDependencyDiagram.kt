package kd.bos.olapServer2.metadata.dependencies

/**
 * 依赖图
 * @param T 图中元素保存的数据类型
 */
interface IDependencyDiagram<T> {

    /**
     * 获取依赖图中依赖该节点的所有上级
     * @param id    节点id
     */
    fun getParents(id: Int): Array<INode<T>>?

    interface INode<T> {

        // The same value getParents takes as its id argument.
        val id: Int
        /** 世代 */
        val generation: Int
        /** 层级 */
        val level: Int

        val data: T
    }

}

package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 计算命令的结果迭代器，一次可获取一个维度坐标下的结果
 */
interface IComputingResultIterator : IIterator
{
    /**
     * 获取当前迭代的结果在主cube中的顺序
     */
    val mainCubeRowIndex: Long

    /**
     * 当前迭代的结果在主cube中的值
     */
    val targetValue: Any?

    /**
     * 当前迭代的结果在主cube中的坐标
     */
    val targetKey: IDimensionKeys

}

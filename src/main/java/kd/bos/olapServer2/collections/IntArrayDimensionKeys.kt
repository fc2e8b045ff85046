package kd.bos.olapServer2.collections

/**
 * 以 int 数组表示的维度组合（数组为各维度的成员位置，不复制，修改数组即修改键）
 */
class IntArrayDimensionKeys(values: IntArray) : AbstractIntArrayDimensionKeys(values)

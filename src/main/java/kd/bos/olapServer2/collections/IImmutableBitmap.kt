package kd.bos.olapServer2.collections

/**
 * 只读位图：按 64 位分组读取，index 为第几个 Long（第 index*64 行起的 64 行）
 */
interface IImmutableBitmap {
    operator fun get(index: Long): Long
}

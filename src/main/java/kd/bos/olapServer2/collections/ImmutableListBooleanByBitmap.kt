package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

/**
 * 以位图表示的布尔列表：第 index 行取位图第 index / 64 个 Long 的第 index % 64 位
 * @param bitmap 位图
 * @param count 行数
 */
class ImmutableListBooleanByBitmap(private val bitmap: IImmutableBitmap, override val count: Long) : IImmutableListBoolean {
    override operator fun get(index: Long): Boolean {
        if (index < 0 || index >= count) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }
        return (bitmap[index shr 6] ushr (index and 0x3F).toInt()) and 1L != 0L
    }
}

/*
 * Byte tags for segment encodings; RoaringArraySegment writes its tag first.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

enum class MinSegmentType(val value: Byte) {
    MinArray(0),
    MinBitmap(1),
    MinInvArray(2),
    RoaringArray(3),
    RoaringRunLength(4);

}

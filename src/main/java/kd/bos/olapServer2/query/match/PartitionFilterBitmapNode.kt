/*
 * A leaf node whose bitmap alone decides its condition for each partition.
 */
package kd.bos.olapServer2.query.match

class PartitionFilterBitmapNode internal constructor(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap) {
}

/*
 * An OR filter node; the factory gives it its children's union.
 */
package kd.bos.olapServer2.query.match

class OrFilterBitmapNode internal constructor(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap) {
}

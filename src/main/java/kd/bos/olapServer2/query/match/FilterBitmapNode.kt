/*
 * A filter-tree node pairing its match bitmap with its child nodes.
 */
package kd.bos.olapServer2.query.match

abstract class FilterBitmapNode internal constructor (val bitmap: AbstractMatchBitmap) {
    val children: MutableList<FilterBitmapNode> = ArrayList()
}

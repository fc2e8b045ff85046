/*
 * Subclass of FilterBitmapNode that only forwards its bitmap and adds no members.
 */
package kd.bos.olapServer2.query.match

internal class AndFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)

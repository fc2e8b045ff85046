/*
 * Subclass of FilterBitmapNode that forwards the bitmap and also holds a DimensionFilter.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.DimensionFilter

internal class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter) : FilterBitmapNode(bitmap)

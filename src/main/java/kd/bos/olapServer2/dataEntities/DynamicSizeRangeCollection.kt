/*
 * Concrete collection that creates plain DynamicSizeRange objects for the generic add and lookup
 * logic.
 */
package kd.bos.olapServer2.dataEntities

class DynamicSizeRangeCollection : DynamicSizeRangeCollectionT<DynamicSizeRange>()
{
    override fun createRange(start: Long, length: Long, elementByteSize: Int, position: Long): DynamicSizeRange
    {
        return DynamicSizeRange(start, length, elementByteSize, position)
    }
}

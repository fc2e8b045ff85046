/*
 * Tests whether the element at a Long index matches a given value.
 */
package kd.bos.olapServer2.collections

interface IListEqualEx<E>
{
    fun isValueAtIndex(index: Long, value: E): Boolean
}

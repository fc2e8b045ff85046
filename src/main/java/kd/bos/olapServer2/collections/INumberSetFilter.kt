/*
 * Predicate that accepts or rejects single Int values.
 */
package kd.bos.olapServer2.collections

interface INumberSetFilter {
    fun match(value: Int): Boolean
}

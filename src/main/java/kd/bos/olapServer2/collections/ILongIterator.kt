/*
 * Iterator that exposes its current element as a primitive Long.
 */
package kd.bos.olapServer2.collections

interface ILongIterator : IIterator {
    val current : Long
}

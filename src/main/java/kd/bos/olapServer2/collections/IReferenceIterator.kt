/*
 * Iterator that exposes its current element as a reference of type T.
 */
package kd.bos.olapServer2.collections

interface IReferenceIterator<T> : IIterator {
    val current : T
}

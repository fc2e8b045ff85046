/*
 * Compares values for equality and gives them 64-bit hash codes.
 */
package kd.bos.olapServer2.common

interface IEqualityComparer<in T> {
    fun equals(x: T, y: T): Boolean

    fun getHashCode(obj: T): Long
}

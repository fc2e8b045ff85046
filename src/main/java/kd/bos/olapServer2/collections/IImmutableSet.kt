/*
 * Read-only set that answers membership, so it works with the in operator.
 */
package kd.bos.olapServer2.collections

interface IImmutableSet<TKey> {
    operator fun contains(key : TKey) : Boolean
}

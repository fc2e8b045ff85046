/*
 * Read-only collection with a size, access by index, and iteration.
 */
package kd.bos.olapServer2.collections.objectModel

interface IImmutableCollection<out E> : Iterable<E> {

    val count: Int

    operator fun get(index: Int): E

}

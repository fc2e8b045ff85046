/*
 * Read-only view over the array as passed in: count, index access and iteration all go straight to
 * that array.
 */
package kd.bos.olapServer2.collections.objectModel

class ImmutableArray<E>(private val elements: Array<E>) : IImmutableCollection<E> {

    override fun get(index: Int): E
    {
        return elements[index];
    }

    override val count: Int
        get() = elements.size

    override fun iterator(): Iterator<E> {
        return elements.iterator();
    }
}

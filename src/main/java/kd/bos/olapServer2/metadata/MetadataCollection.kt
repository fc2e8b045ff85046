/*
 * Abstract indexed, name-addressable collection whose default iterator walks indices 0 until count
 * through get(index).
 */
package kd.bos.olapServer2.metadata

abstract class MetadataCollection<E> : Iterable<E>
{
	abstract val count: Int
	abstract operator fun get(index: Int): E
	abstract fun tryGet(name: String): E?
	abstract operator fun get(name: String): E
	abstract operator fun contains(name: String): Boolean

	override fun iterator(): Iterator<E> = MetadataCollectionIterator(this)

	private class MetadataCollectionIterator<E>(private val coll: MetadataCollection<E>) : Iterator<E>
	{
		private var index = 0
		override fun hasNext(): Boolean
		{
			// count is read again on every call.
			return index < coll.count
		}

		override fun next(): E
		{
			// No bounds check here; next() past the end passes an out-of-range index to get.
			val result = coll[index]
			index++
			return result
		}
	}
}

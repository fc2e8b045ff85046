/*
 * Fixed metadata collection that keeps its items in an array for index lookup and in a NamedMap
 * for name lookup. The secondary constructor builds that map from the same array. get(name) throws
 * when the name is missing, and subclasses that override getParentName get the owner's name in
 * that message. toString shows the count and a shortened, comma-separated list of names.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

open class ArrayMetadataCollection<E : IMetadataItem>(protected val elements: Array<E>, private val namedMap: NamedMap<E>) : MetadataCollection<E>() {

    constructor(elements: Array<E>) : this(elements, NamedMap(elements)) {
    }

    override val count: Int
        get() {
            return elements.size
        }

    override fun get(index: Int): E {
        // Valid indexes are 0 to count - 1; an empty collection rejects every index.
        if (!(0 <= index && index < count)) {
            throw Res.getIndexOutOfBoundsException(Res.MetadataCollectionException_2, index, count)
        }
        return elements[index]
    }

    override fun tryGet(name: String): E? {
        @Suppress("UNCHECKED_CAST")
        return namedMap.tryGet(name)
    }

    override fun get(name: String): E {
        // A missing name throws the parent-aware exception when getParentName is non-null;
        // otherwise the plain exception naming only the item is thrown.
        return namedMap.tryGet(name) ?:
            throw getParentName()?.let { Res.getRuntimeException(Res.MetadataCollectionException_4, it, name) }
                    ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, name)
    }

    protected open fun getParentName(): String? {
        return null
    }

    override fun contains(name: String): Boolean {
        return namedMap.contains(name)
    }

    open val names: Iterator<String>
        get() {
            return elements.map { it.name }.iterator()
        }

    override fun toString(): String {
        return "count=$count,[$itemsDesc]"
    }

    private val itemsDesc: String
        get() {
            // Names are appended until the next one would push the text past 100 characters, and
            // then "..." is added. For example, names of 60 and 50 characters give the first name
            // followed by "...", because 60 + 50 > 100.
            val len = 100
            val sb = StringBuilder(len + 3)
            for (item in names) {
                if (sb.length + item.length > len) {
                    sb.append("...")
                    break
                }
                if (sb.length > 0) {
                    sb.append(",")
                }
                sb.append(item)
            }
            return sb.toString()
        }
}

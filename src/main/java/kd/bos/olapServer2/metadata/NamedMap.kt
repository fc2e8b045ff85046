/*
 * Keeps elements findable by name and by alias without regard to case, using two hash maps that
 * are filled together: one keyed by the spelling as given, one by its upper-case form. Names come
 * from IMetadataItem or INamedBuilder elements, and any other element type makes getName throw
 * NotSupportedException. Uniqueness is checked only against the upper-case map, so "Sales" and
 * "SALES" collide. add throws on a clash, while tryAdd returns false. Lookups try the exact
 * spelling first and then fall back to upper case.
 */
package kd.bos.olapServer2.metadata

import java.util.HashMap

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.builds.INamedBuilder
import kd.bos.olapServer2.tools.Res

class NamedMap<E> {

    companion object {
        private fun getName(obj: Any?): String {
            return when (obj) {
                is IMetadataItem -> obj.name
                is INamedBuilder -> obj.name
                else -> throw NotSupportedException()
            }
        }

        /**
         * Returns true when name equals the object's own name or any of its aliases, ignoring
         * case, so "sales" matches an item named "Sales".
         */
        fun isMe(obj: Any, name: String): Boolean {
            val thisName = getName(obj)
            if (thisName.equals(name, true)) return true

            val aliaser: IAliasedItem = obj as? IAliasedItem ?: return false
            val aliases = aliaser.aliases
            if (aliases.isEmpty()) return false
            for (alias in aliases) {
                if (alias.equals(name, true)) return true
            }
            return false
        }
    }

    constructor(initialCapacity: Int) {
        nameMaps = HashMap<String, E>(initialCapacity)
        upperCaseNameMaps = HashMap<String, E>(initialCapacity)
    }

    /**
     * Sizes both maps to the element count before adding, so a clash among the given elements
     * throws from the constructor.
     */
    constructor(elements: Array<E>) : this(elements.size) {
        addAll(elements)
    }

    private val nameMaps: HashMap<String, E>
    private val upperCaseNameMaps: HashMap<String, E>
    fun addAll(elements: Array<E>) {
        for (element in elements) {
            add(element)
        }
    }

    fun addAll(elements: Iterable<E>) {
        for (element in elements) {
            add(element)
        }
    }

    /**
     * The primary name goes in before the aliases, so an alias equal to another element's name is
     * the one reported as the clash.
     */
    fun add(element: E) {
        val name = getName(element)
        add(name, element)
        addWithAlias(element)
    }

    private fun addWithAlias(element: E) {
        val aliaser: IAliasedItem = element as? IAliasedItem ?: return
        val aliases = aliaser.aliases
        if (aliases.isNotEmpty()) {
            for (alias in aliases) {
                add(alias, element)
            }
        }
    }

    /**
     * putIfAbsent both tests and claims the upper-case key. On a clash the exact-spelling map is
     * not written for this name, and the exception carries the name as it was given.
     */
    private fun add(name: String, element: E) {
        val nameKey = name.uppercase()
        if (upperCaseNameMaps.putIfAbsent(nameKey, element) != null) {
            throw Res.getRuntimeException(Res.MetadataCollectionException_1, name)
        }
        nameMaps.put(name, element)
    }

    /**
     * Stops at the first clashing name or alias and returns false; any names of this element that
     * were added before that point stay in the maps.
     */
    fun tryAdd(element: E): Boolean {
        if (!tryAdd(getName(element), element)) {
            return false
        }
        return tryAddWithAlias(element)
    }

    private fun tryAddWithAlias(element: E): Boolean {
        val aliaser = element as? IAliasedItem ?: return true
        val aliases = aliaser.aliases
        if (aliases.isNotEmpty()) {
            for (alias in aliases) {
                if (!tryAdd(alias, element)) {
                    return false
                }
            }
        }
        return true

    }

    /**
     * Same key rule as add, but a clash gives false instead of throwing.
     */
    private fun tryAdd(name: String, element: E): Boolean {
        val nameKey = name.uppercase()
        if (upperCaseNameMaps.putIfAbsent(nameKey, element) != null) {
            return false
        }
        nameMaps.put(name, element)
        return true
    }

    /**
     * An exact-spelling hit skips upper-casing; otherwise "sales" is looked up as "SALES".
     */
    fun tryGet(name: String): E? {
        var v = nameMaps[name]
        if (v != null) {
            return v
        }
        v = upperCaseNameMaps[name.uppercase()]
        return v
    }

    operator fun contains(name: String): Boolean {
        return (nameMaps.containsKey(name) || upperCaseNameMaps.containsKey(name.uppercase()))
    }
}

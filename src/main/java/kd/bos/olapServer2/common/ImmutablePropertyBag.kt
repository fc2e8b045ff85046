/*
 * A read-only Map<String, String> view that forwards every Map member to the wrapped map. get and
 * contains try the exact key first and then fall back to a case-insensitive scan. get never
 * returns null, and a key missing in both lookups yields an empty string.
 */
package kd.bos.olapServer2.common

open class ImmutablePropertyBag(private val realMap: Map<String, String> = LinkedHashMap()) : Map<String, String> {
    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key)
    }

    override fun containsValue(value: String): Boolean {
        return realMap.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return realMap.isEmpty()
    }

    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries

    override val keys: Set<String>
        get() = realMap.keys

    override val size: Int
        get() = realMap.size

    override val values: Collection<String>
        get() = realMap.values

    override operator fun get(key: String): String {
        val value = realMap.get(key)
        if (value != null) {
            return value
        }

        val entry =  search(key)
        return entry?.value ?: ""
    }

    // Case-insensitive lookup of a property name
    protected fun search(propertyName:String):Map.Entry<String, String>?{
        val key = propertyName.toLowerCase()
        for (entry in realMap.entries){
            // Comparing lengths first skips lowercasing keys that cannot match. The first match in
            // iteration order wins, so with both "Name" and "NAME" present the earlier entry is
            // returned.
            if (entry.key.length == key.length){
                val s = entry.key.toLowerCase()
                if (s==key){
                    return entry
                }
            }
        }
        return null
    }

    public fun contains(propertyName: String):Boolean{
        if (realMap.containsKey(propertyName)){
            return true
        }
        val entry = search(propertyName)
        return entry!=null
    }

    public fun getCount():Int{
        return realMap.size
    }
}

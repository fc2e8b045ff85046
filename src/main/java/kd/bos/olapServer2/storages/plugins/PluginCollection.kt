/*
 * Keeps plugins in an immutable snapshot that is swapped through compare-and-set, so readers never
 * lock. Each change copies the list and builds a new key map, then retries if another thread
 * swapped first. Iteration walks whichever snapshot was current when it began.
 */
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.atomic.AtomicReference

class PluginCollection<TPlugin: Plugin, TContext>(val context:TContext) : Iterable<TPlugin> {

    /**
     * Each Data is never changed after creation; writers only replace the reference.
     */
    private val _plugins = AtomicReference(Data<TPlugin>(ArrayList<TPlugin>()))

    fun add(plugin: TPlugin) {
        do {
            val currentData = _plugins.get()
            var newPlugins = ArrayList(currentData.items)
            val key = plugin.key
            // An existing plugin with the same key is replaced; plugins with a null key are always
            // appended and cannot be found with tryGet.
            if (key != null && currentData.map.containsKey(key)) {
                newPlugins.removeIf { it.key == key }
            }
            newPlugins.add(plugin)
            val newData = Data<TPlugin>(newPlugins)
        } while (!_plugins.compareAndSet(currentData, newData))

    }

    fun tryGet(key: Any): TPlugin? {
        return _plugins.get().map.get(key)
    }

    fun <T:TPlugin> remove(key: Any): T? {
        var removedItem : TPlugin? = null
        do{
            val currentData = _plugins.get()
            val newPlugins = ArrayList(currentData.items)

            // Searches from the end and removes only the last match, closing it when it is
            // AutoCloseable.
            for(i in newPlugins.size -1 downTo 0){
                val plugin = newPlugins[i]


                if(plugin.key == key){
                    removedItem = newPlugins.removeAt(i)
                    ; (removedItem as? AutoCloseable)?.close()
                    break
                }
            }
        } while (newPlugins.size != currentData.items.size && !_plugins.compareAndSet(currentData, Data<TPlugin>(newPlugins)) )

        return removedItem as T?
    }

    internal fun close() {
        for (it in this.iterator()) {
            (it as? AutoCloseable)?.close()
        }
    }

    fun <T: TPlugin> getOrCreate(pluginKey : Any, initializer: (TContext)-> T): T {
        val plugin = tryGet(pluginKey)
        if (plugin != null) return plugin as T
        val newPlugin = initializer(context)
        // Throws IllegalArgumentException when the new plugin's key differs from the key asked
        // for.
        require(newPlugin.key == pluginKey)
        // The plugin is built outside the retry loop, so an initializer running slowly never holds
        // up other writers.
        do {
            val currentData = _plugins.get()
            val result = currentData.map[pluginKey]
            if (result != null) {
                // Another thread registered the plugin first; discard ours
                newPlugin.let { (it as? AutoCloseable)?.close() }
                return result as T
            }
            val newPlugins = ArrayList(currentData.items)
            newPlugins.add(newPlugin)
            val newData = Data<TPlugin>(newPlugins)
        } while(!_plugins.compareAndSet(currentData, newData))

        return newPlugin
    }

    override fun iterator(): Iterator<TPlugin> {
        return _plugins.get().items.iterator()
    }

    private class Data<TPlugin: Plugin>(val items: List<TPlugin>){
        val map: Map<Any, TPlugin>

        init {
            // With duplicate keys the later item wins, and items whose key is null are left out.
            val newDict = HashMap<Any, TPlugin>(items.size)
            for (item in items) {
                val key = item.key
                if (key != null) newDict.put(key, item)
            }
            this.map = newDict
        }
    }
}

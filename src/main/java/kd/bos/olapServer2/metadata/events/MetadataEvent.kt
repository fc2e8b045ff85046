/*
 * Base event that collects callbacks in three phases and runs them all when invoke is called.
 */
package kd.bos.olapServer2.metadata.events

open class MetadataEvent{
    private val _beforeEvents = mutableListOf<()->Unit>()
    fun before(action:()->Unit) { _beforeEvents.add(action) }

    private val _coreEvents = mutableListOf<()->Unit>()
    fun core(action:()->Unit) { _coreEvents.add(action) }

    private val _afterEvents = mutableListOf<()->Unit>()
    fun after(action:()->Unit) { _afterEvents.add(action) }

    /**
     * Runs before, core and after actions in that order, each in registration order; an exception
     * stops later actions, and the lists are never cleared.
     */
    fun invoke() {
        _beforeEvents.forEach {it()}
        _coreEvents.forEach {it()}
        _afterEvents.forEach {it()}
    }
}

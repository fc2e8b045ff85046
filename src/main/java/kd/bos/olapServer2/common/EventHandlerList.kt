/*
 * Holds event handlers in an immutable list that is replaced whole through compare-and-set,
 * retrying when another thread changed it first. Adds and removes from several threads are
 * therefore not lost, and invoke runs over one snapshot without locking.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.atomic.AtomicReference

class EventHandlerList<TSender, TEventArgs> {
    private val _eventHandlers = AtomicReference<List<((TSender, TEventArgs) -> Unit)>?>()

    operator fun plusAssign(observer: ((TSender, TEventArgs) -> Unit)) {
        while (true){
            val oldList = _eventHandlers.get()
            val newList = if(oldList == null) listOf(observer) else oldList + observer
            if(_eventHandlers.compareAndSet(oldList, newList)){
                break
            }
        }
    }

    operator fun minusAssign(observer: ((TSender, TEventArgs) -> Unit)) {
        while (true){
            val oldList = _eventHandlers.get()
            // Removing from a never-filled list keeps it null; removing an unknown handler yields
            // an equal list.
            val newList = if(oldList == null) null else oldList - observer
            if(_eventHandlers.compareAndSet(oldList, newList)){
                break
            }
        }
    }

    operator fun invoke(sender: TSender, args: TEventArgs){
        // Reads the list once, so handlers added or removed while handlers run take effect only on
        // the next invoke.
        val currentList = _eventHandlers.get()
        if(currentList != null && currentList.isNotEmpty()) {
            currentList.forEach { it.invoke(sender, args) }
        }
    }
}

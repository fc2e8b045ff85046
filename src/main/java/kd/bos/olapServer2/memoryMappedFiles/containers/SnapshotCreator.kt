/*
 * Holds the latest immutable snapshot made by a creator function, building one at construction and
 * again on each update. Each update then notifies the subscribers of updated.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList

internal class SnapshotCreator<TImmutable>(
    private val creator: () -> TImmutable
) {
    private var _currentSnapshot: TImmutable = creator()
    val updated: EventHandlerList<Any, EventArgs> = EventHandlerList()

    fun update() {
        _currentSnapshot = creator()
        updated.invoke(this, EventArgs.Default)
    }

    val immutableObject: TImmutable
        get() = _currentSnapshot

    /**
     * The signature matches an event handler, so this can be subscribed to another source's
     * updated list, and unlike update it is synchronized.
     */
    @Synchronized
    fun onUpdate(sender: Any, e: EventArgs) {
        update()
    }
}

/*
 * Pairs an immutable view of a container with an updated list of handlers taking Any and
 * EventArgs.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList

public interface ISnapshotSource<out TImmutableObject> {
    public val immutableObject: TImmutableObject;
    public val updated: EventHandlerList<Any, EventArgs>;
}

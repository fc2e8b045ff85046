/*
 * A metadata database that also accepts MetadataEvent objects through invokeEvent.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

interface ICubeMetadataStorage : IMetadataDatabase {
    fun invokeEvent(event: MetadataEvent)
}

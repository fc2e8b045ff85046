/*
 * Handles metadata for a partitioned cube. It hands database operations to metadataBase and fans
 * each metadata event out to the partition workspaces' storages. Each event is bound first to the
 * common storage, then to each non-null partition according to the event type. It is invoked once,
 * after all binds are done.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent

class PartitionCubeMetadataStorage(val metadataBase: IMetadataDatabase,private val subCubeWorkspaces:Array<PartitionCubeWorkspace?>):ICubeMetadataStorage, IMetadataDatabase by metadataBase{

    override fun build(): Cube {
        return metadataBase.build()
    }
    /**
     * Binding to the common storage comes before the partition binds. The event itself runs only
     * at the end of invokeAll.
     */
    override fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        invokeAll(event)
    }

    private fun invokeAll(event: MetadataEvent){
        when(event){
            is CreateDimensionEvent->{
                for(subWorkspace in subCubeWorkspaces){
                    if(subWorkspace != null){
                        val subRowCount = subWorkspace.rowCount
                        // Empty partitions are skipped: a partition with rowCount 0 gets no
                        // binding. Because rowCount is overwritten for each partition, if
                        // partitions hold 5 and 8 rows, the event ends up with 8.
                        if(subRowCount > 0){
                            event.rowCount = subRowCount // set rowcount to splitItem's partition.
                            subWorkspace.metadataStorage.bind(event)
                        }
                    }
                }
            }
            is CreateMemberEvent->{
                for(subWorkspace in subCubeWorkspaces){
                    if(subWorkspace != null){
                        // This matches by dimension name.
                        if (subWorkspace.metadata.dimensions.contains(event.dimBuilder.name)) {
                            // if the dimBuilder does not exists in this subWorkspace, don't bind to this subWorkspace.
                            subWorkspace.metadataStorage.bind(event)
                        }
                    }
                }
            }
            else->{
                // Any other event type is bound to every non-null partition.
                for(subWorkspace in subCubeWorkspaces){
                    if(subWorkspace != null){
                        subWorkspace.metadataStorage.bind(event)
                    }
                }
            }
        }
        // The event runs once, after every binding is in place.
        event.invoke()
    }
}

/*
 * Keeps one workspace per cube partition in an array indexed by each partition item's position,
 * and leaves a slot null until that partition is needed. Building the array scans the root folder
 * at path: a partition gets a workspace only if a folder named after its key exists there. On a
 * rebuild, existing workspaces are matched by key and reused, and unmatched ones are closed.
 * getOrCreate fills empty slots on demand, iteration skips empty slots, and clone either shares
 * the current array or rebuilds it against new metadata.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

class PartitionCubeWorkspaceCollection(
    val cube: Cube,
    val path: String,
    private val subCubeWorkspaces: Array<PartitionCubeWorkspace?>
)
    : IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>,
    Iterable<PartitionCubeWorkspace>
{
    companion object {
        /**
         * Example: partitions A, B and C at positions 0, 1 and 2, folders A and C on disk,
         * existing workspaces for A and B. A is updated and kept at 0, C is created at 2, B is
         * closed, and slot 1 stays null.
         */
        private fun createPartitionCubeWorkspaceArray(newMetadata: Cube, path: String, existsWorkspaces: Array<PartitionCubeWorkspace?>?): Array<PartitionCubeWorkspace?> {
            val partitionMap = newMetadata.partition.allPartitionItems.associateBy { it.key }

            // Sized by the number of distinct keys and filled by position, so each position must
            // lie below that count.
            val result = arrayOfNulls<PartitionCubeWorkspace>(partitionMap.size)

            val currentWorkspaceDict = HashMap<String, PartitionCubeWorkspace>()
            existsWorkspaces?.forEach {
                if(it != null)
                    currentWorkspaceDict[it.partitionItem.key] = it
            }

            var partitionItem: IPartitionItem
            DefaultByteBufferProvider(path).use{
                val rootFiles=  it.listFolder("")
                for (file in rootFiles)
                {
                    // Folder entries that match no partition key are ignored.
                    partitionItem = partitionMap[file] ?: continue
                    // Removing the match from the dictionary is what keeps it from being closed in
                    // the loop below.
                    val workspace = currentWorkspaceDict.remove(partitionItem.key)
                    if(workspace==null)
                        result[partitionItem.position] = createPartitionCubeWorkspace(newMetadata, path, partitionItem)
                    else {
                        workspace.onMetadataUpdated(
                            newMetadata.getPartitionCubeMetadata(partitionItem),
                            partitionItem
                        )
                        result[partitionItem.position] = workspace
                    }
                }
            }

            // Workspaces whose partitions no longer exist on disk are released
            for (workspace in currentWorkspaceDict.values)
            {
                workspace.close()
            }

            return result
        }

        private fun createPartitionCubeWorkspace(newMetadata: Cube, path: String, partitionItem: IPartitionItem): PartitionCubeWorkspace {
            val subMetadata = newMetadata.getPartitionCubeMetadata(partitionItem)

            val subPath = Paths.get(path, partitionItem.key).toString()
            return PartitionCubeWorkspace(subMetadata, subPath, partitionItem)
        }
    }

    /**
     * With no existing workspaces, each folder that matches a partition gets a newly created
     * workspace.
     */
    constructor(cube: Cube, path: String) : this(cube, path, createPartitionCubeWorkspaceArray(cube, path, null))

    /**
     * Returns the backing array itself, null slots included, so callers see slots that getOrCreate
     * fills later.
     */
    val array: Array<PartitionCubeWorkspace?>
        get() = subCubeWorkspaces

    private var _partitionItemsCache: List<IPartitionItem>? = null
    private val partitionItems: List<IPartitionItem>
        get() = _partitionItemsCache ?: cube.partition.allPartitionItems.also {
            _partitionItemsCache = it
        }

    private var _partitionItemMap: Map<String, IPartitionItem>? = null
    private val partitionItemMap: Map<String, IPartitionItem>
        get() = _partitionItemMap ?: partitionItems.associateBy { it.key }

    override fun getOrCreate(partitionPosition: Int): PartitionCubeWorkspace {
        // The unlocked read serves slots that are already filled; the second check inside the lock
        // stops two threads from both creating a workspace for the same empty slot.
        return subCubeWorkspaces[partitionPosition] ?: synchronized(this) { subCubeWorkspaces[partitionPosition] ?: createPartitionCubeWorkspace(cube, path, partitionItems[partitionPosition]).also { subCubeWorkspaces[partitionPosition] = it } }
    }

    override fun getOrCreate(partitionKey: String): PartitionCubeWorkspace {
        // An unknown key throws rather than returning null.
        val partitionItem = partitionItemMap[partitionKey] ?: throw RuntimeException("Can't find partition whom key named $partitionKey")

        return getOrCreate(partitionItem.position)
    }

    /**
     * Counts every slot, including partitions that have no workspace yet.
     */
    override val maxPartitionSize: Int
        get()= subCubeWorkspaces.size

    /**
     * When researchSubWorkspace is false, the new collection shares this array, so a slot filled
     * through either collection is seen by both.
     */
    fun clone(newMetadata: Cube, researchSubWorkspace: Boolean): PartitionCubeWorkspaceCollection {
        val workspaces = if(researchSubWorkspace) {
            createPartitionCubeWorkspaceArray(newMetadata, path, subCubeWorkspaces)
        } else {
            subCubeWorkspaces
        }

        return PartitionCubeWorkspaceCollection(newMetadata, path, workspaces)
    }

    override fun iterator(): Iterator<PartitionCubeWorkspace>
    {
        // Lazy, so a slot filled during iteration but after its position has been passed is not
        // visited.
        return sequence {
            for (workspace in subCubeWorkspaces)
            {
                if(workspace != null)
                    yield(workspace)
            }
        }.iterator()
    }
}

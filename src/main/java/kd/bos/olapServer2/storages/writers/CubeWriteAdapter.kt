/*
 * Cube write adapter for a path: each metadataWriter access builds a new MetadataWriter with a
 * callback that loads the CubeWorkspace, and partition writers come from that workspace.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.ICubeWriteAdapter
import kd.bos.olapServer.dataAdapter.IMetadataWriter
import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.storages.CubeWorkspace

class CubeWriteAdapter(private val path: String) : ICubeWriteAdapter {

    /**
     * Stays null until reLoadSubCubeWorkspaces runs; close skips it while null.
     */
    private var _cubeWorkspace : CubeWorkspace? = null

    override val metadataWriter: IMetadataWriter
        get() = MetadataWriter(path, ::reLoadSubCubeWorkspaces)

    private fun reLoadSubCubeWorkspaces()
    {
        _cubeWorkspace = CubeWorkspace(path)
    }

    override fun createPartitionWriteAdapter(partitionKey: String): IPartitionWriteAdapter {
        // Precondition: the metadata writer's reload callback has run, or the !! throws
        // NullPointerException.
        return _cubeWorkspace!!.partitionWorkspaces.getOrCreate(partitionKey).createPartitionWriteAdapter()
    }

    override fun close()
    {
        _cubeWorkspace?.close()
    }
}

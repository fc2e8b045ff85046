/*
 * Describes dropping a dimension from a cube, carrying its workspaces and flags for empty data and
 * partitioning, and collecting directories to delete.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class DropDimensionEvent(
        val olapWorkspace: OlapWorkspace,
        val cubeWorkspace:CubeWorkspace,
        val dimension: Dimension,
        val isEmptyData:Boolean,
        val isPartitionDimension:Boolean,
        var onlyDefaultMember: Boolean = true,
        var isRebuild : Boolean = false): MetadataEvent() {
    /**
     * Allocated on the first add, so a null deleteDirs means no directory was recorded.
     */
    private var _deleteDirs: MutableList<File>? = null
    fun addDeleteDir(deleteDir: File) {
        if(_deleteDirs == null)
            _deleteDirs = mutableListOf(deleteDir)
        else
            _deleteDirs!!.add(deleteDir)
    }

    val deleteDirs :List<File>? get() {
        return _deleteDirs
    }
}

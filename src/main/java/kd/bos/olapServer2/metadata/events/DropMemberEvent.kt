/*
 * Describes dropping members from a dimension at a cube path, collecting a reference flag and
 * directories to delete for later phases.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DropMemberEvent(
        val cubePath:String,
        val dimension : Dimension,
        val isPartitionDimension:Boolean,
        val dropMembers:Array<Member>,
        val allowDropMemberWhenRowReferenced:Boolean = false): MetadataEvent() {
    /**
     * One-way flag: nothing resets it, so once markHasReference is called hasReference stays true.
     */
    private var _hasReference = false
    fun markHasReference() {
        _hasReference = true
    }

    val hasReference:Boolean get() = _hasReference

    /**
     * Stays null until addDeleteDir is first called.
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

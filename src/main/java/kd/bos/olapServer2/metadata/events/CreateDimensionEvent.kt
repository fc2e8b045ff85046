/*
 * Describes creating a dimension and lets handlers record directories to delete while the event's
 * phased actions run.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class CreateDimensionEvent(
        val dimBuilder:DimensionBuilder,
        var rowCount:Long,
        var defaultMemberBuilder: MemberBuilder? = null) : MetadataEvent(){

    /**
     * The list is only created on the first addDeleteDir call, so deleteDirs stays null, not
     * empty, until a directory is added.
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

/*
 * Describes creating one or more members in a dimension, with a row count and an optional default
 * flag.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class CreateMemberEvent (
    val dimBuilder:DimensionBuilder,
    val memberBuilders:Array<MemberBuilder>,
    val rowCount:Long,
    val isDefault:Boolean = false) : MetadataEvent() {
    /**
     * Wraps a single builder in a one-element array so that handlers only ever deal with the array
     * form.
     */
    constructor(
            dimBuilder:DimensionBuilder,
            memberBuilder: MemberBuilder,
            rowCount:Long,
            isDefault:Boolean = false) : this(dimBuilder, arrayOf(memberBuilder), rowCount, isDefault)
}

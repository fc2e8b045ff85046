/*
 * Adds an outMembers array to a dimension select field, used by V1 queries.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Member

/**
 * V1版本查询需要,待删除
 */
@Deprecated("V1版本查询需要,待删除")
interface IDimensionSelectFieldV1 : IDimensionSelectField {
    @Deprecated("V1版本查询需要,待删除")
    val outMembers: Array<Member>
}

/*
 * Pairs a dimension with a member as a key compared by value.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

data class DimensionMemberKey(val dimension: Dimension, val member: Member)

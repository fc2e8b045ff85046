/*
 * Abstract base for a cube part that adds a position and a global UUID to aliased, named metadata.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * 立方体中的组成部分的类
 */
abstract class ComponentMetadata(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        val position: Int,
        val globalID: UUID) : AliasedMetadata(xId, name, aliases) {

    companion object {
        val null_ID = UUID(0, 0)
    }

}

/*
 * A closeable writer context that exposes a cube builder, a save call and a closed check.
 */
package kd.bos.olapServer2.metadata.builds

import java.io.Closeable

interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder
    fun save()
    fun isClosed(): Boolean
}

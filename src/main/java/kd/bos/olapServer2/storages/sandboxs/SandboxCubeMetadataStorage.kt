/*
 * Keeps cube metadata in memory only for a sandbox. build returns the held Cube. A writer context
 * wraps a CubeBuilder seeded from the current cube, and its save replaces that cube with the built
 * result. With no backing files, the file list is empty, copying throws, and close does nothing.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CommonCubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeMetadataStorage

class SandboxCubeMetadataStorage : ICubeMetadataStorage {
    private var cube: Cube

    constructor(cube: Cube) {
        this.cube = cube
    }

    override fun invokeEvent(event: MetadataEvent) {
        // The event is bound through the common storage before it is invoked directly here.
        CommonCubeMetadataStorage.bind(event)
        event.invoke()
    }


    override fun createWriterContext(): IMetadataWriterContext {
        return SandboxMetadataWriterContext()
    }

    override fun getFileNames(): Array<String> {
        return arrayOf()
    }

    override fun copyTo(targetPath: String) {
        throw SandboxUtils.notSupportedException("copyTo")
    }

    override fun build(): Cube {
        return cube
    }

    override fun close() {
    }

    private inner class SandboxMetadataWriterContext : IMetadataWriterContext {
        private val _cubeBuilder: CubeBuilder
        private var _isClosed = false

        init {
            // The builder is seeded from the cube as it stands when the context is created, so
            // edits start from the latest saved metadata.
            _cubeBuilder = CubeBuilder(cube)
        }

        override val cubeBuilder: CubeBuilder get() {
            return _cubeBuilder
        }

        override fun save() {
            // Save swaps the outer cube, so later build calls and new writer contexts see the
            // edited metadata. Close only marks the context closed and does not save.
            cube = _cubeBuilder.build()
        }

        override fun isClosed(): Boolean {
            return _isClosed
        }

        override fun close() {
            _isClosed = true
        }
    }
}

/*
 * Exposes a cube workspace to plugins through accessors that read through to it. The id, metadata
 * name, plugin collection and both event handler lists are fetched from the workspace on each
 * access rather than stored here.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace

class CubeWorkspacePluginContext internal constructor(internal val cubeWorkspace: CubeWorkspace) {
    val cubeId: Int
        get() = cubeWorkspace.cubeId

    val cubeName: String
        get() = cubeWorkspace.metadata.name

    /**
     * Each call builds a new input row shaped by the cube's metadata.
     */
    fun createInputRow(): IInputRow {
        return InputRow(cubeWorkspace.metadata)
    }

    val plugins: PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>
        get() = cubeWorkspace.plugins

    val collecting: EventHandlerList<CubeWorkspacePluginContext, EventArgs>
        get() {
            return cubeWorkspace.collecting
        }

    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>
        get() {
            return cubeWorkspace.inputRowWriterCreating;
        }
}

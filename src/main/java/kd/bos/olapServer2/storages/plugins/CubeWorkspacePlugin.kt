/*
 * Base for plugins attached to a cube workspace, each given the workspace's plugin context.
 */
package kd.bos.olapServer2.storages.plugins

abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) : Plugin()

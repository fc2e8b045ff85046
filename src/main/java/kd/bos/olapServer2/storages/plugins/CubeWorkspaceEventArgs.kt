/*
 * Carries the cube plugin context to handlers of cube workspace events.
 */
package kd.bos.olapServer2.storages.plugins

class CubeWorkspaceEventArgs(val cubeContext: CubeWorkspacePluginContext)

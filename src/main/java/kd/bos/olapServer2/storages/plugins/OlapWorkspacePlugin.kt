/*
 * Base type for workspace-level plugins, holding their context.
 */
package kd.bos.olapServer2.storages.plugins

abstract class OlapWorkspacePlugin(val context:OlapWorkspacePluginContext) :Plugin(){

}

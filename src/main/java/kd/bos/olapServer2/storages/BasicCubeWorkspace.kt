/*
 * Concrete workspace with no additions; all behaviour comes from AbstractCubeWorkspace.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube

class BasicCubeWorkspace(metadata: Cube,
                              path: String) : AbstractCubeWorkspace(metadata, path)

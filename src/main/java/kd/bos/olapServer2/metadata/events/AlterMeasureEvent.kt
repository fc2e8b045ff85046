/*
 * Carries the inputs for changing the data type of a set of measures in one cube, along with the
 * OLAP and cube workspaces.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Handlers queue their work through the before, core and after phases inherited from
 * MetadataEvent.
 */
class AlterMeasureEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val cubeName: String,
    val measures: Array<Measure>,
    val newDataType: OlapDataTypes) : MetadataEvent()

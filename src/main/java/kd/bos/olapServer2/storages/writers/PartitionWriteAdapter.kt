/*
 * Hands out writers for one partition. Each call builds a new dimension-key writer bound to the
 * partition key, or a measure writer for the named measure looked up in the cube. Close releases
 * nothing.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IDimensionKeysWriter
import kd.bos.olapServer.dataAdapter.IMeasureDataWriter
import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeResourcePool

class PartitionWriteAdapter(val partitionKey: String, private val cube: Cube, private val resourcePool: CubeResourcePool) : IPartitionWriteAdapter{

    override fun createDimensionKeysWriter(): IDimensionKeysWriter {
        return DimensionKeysWriter(partitionKey,resourcePool)
    }

    override fun createMeasureDataWriter(measure: String): IMeasureDataWriter {
        return MeasureDataWriter(measure, cube.measures[measure], resourcePool)
    }

    override fun close() {
    }

}

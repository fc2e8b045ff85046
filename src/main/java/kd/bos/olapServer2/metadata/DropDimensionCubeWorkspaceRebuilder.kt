/*
 * Rebuilds a cube workspace with one dimension removed. reBuildMetadata takes the dimension out of
 * the cube builder, out of a dimension-based partition and out of the aggregation shield rules,
 * then resets dimension positions. createAddOrUpdateStrategy supplies a strategy that merges the
 * measure values of rows whose keys coincide once that dimension is gone.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

internal class DropDimensionCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace, private val dropDimension: Dimension, private val isPartitionDimension: Boolean) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    override fun reBuildMetadata(builder: CubeBuilder) {
        builder.dimensions.remove(dropDimension.name)
        if (isPartitionDimension) {
            val partitionBuilder = builder.partition
            // Only a DimensionPartitionBuilder can lose a partition dimension; when
            // isPartitionDimension is set and the partition has any other kind,
            // NotSupportedException is thrown.
            if (partitionBuilder !is DimensionPartitionBuilder) {
                throw NotSupportedException()
            }
            val newPartitionDimensions = partitionBuilder.dimensions.filter { it != dropDimension.name }.toTypedArray()
            // If the dropped dimension was the only partition dimension, for example a partition
            // on [Year] when Year is dropped, the cube ends up with no partition at all.
            if (newPartitionDimensions.isEmpty())
                builder.partition = null
            else {
                partitionBuilder.dimensions = newPartitionDimensions
            }
        }
        DimensionMetadataCommand.removeDimensionInAggShieldBuilder(builder.aggShieldRules, dropDimension.name)
        // This runs last so that resetPosition gets the final partition, which may now be null.
        builder.dimensions.resetPosition(builder.partition)
    }

    override fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? {
        return DropDimensionAddOrUpdateStrategy()
    }

    // Rows that collapse onto the same key after the dimension is dropped get their measures summed.
    private class DropDimensionAddOrUpdateStrategy : IAddOrUpdateStrategy<IMeasureValues> {
        override val supportModifiedValue: Boolean
            get() = true

        /**
         * The result is sized by current.count, and measures are added index by index with
         * DragonEngine.add. For this to work, newValue must have at least that many measures.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            val count = current.count
            val result = MeasureValues(count)
            for (i in 0 until count) {
                result[i] = DragonEngine.add(current[i], newValue[i])
            }
            return result
        }
    }

    /**
     * Fixed-size holder for merged measures; set throws IllegalArgumentException for any index
     * outside 0 until count.
     */
    private class MeasureValues(override val count: Int) : IMeasureValues {
        private val values = Array<Any?>(count) { }

        operator fun set(index: Int, value: Any?) {
            require(index in 0 until count)
            values[index] = value
        }

        override operator fun get(measureIndex: Int): Any? {
            return values[measureIndex]
        }
    }
}

/*
 * Rebuilds a cube's storage against new metadata: the source metadata is copied into a temporary
 * folder and subclasses edit it through reBuildMetadata. Then, holding the source's metadata write
 * lock, every source row is read back through a query. Its members and measures are mapped onto
 * the new cube and written to the target, whose files then replace the source's. Overridable hooks
 * decide which keys and values are dropped and how members and measures are mapped.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

open class CubeWorkspaceRebuilder(val olapWorkspace: OlapWorkspace, val source: CubeWorkspace) :
    Closeable {
    private val reBuilderFolder = ReBuilderFolder(olapWorkspace.rootPath, sourceCubeName)
    /**
     * Relies on reBuilderFolder being initialised first, since createTempWorkspace asks it for the
     * temporary path; swapping these two declarations would break construction.
     */
    val target = createTempWorkspace()
    protected lateinit var newMetadata: Cube

    private val sourceCubeName: String get() = source.metadata.name

    private val sourceMetadata: Cube get() = source.metadata


    fun rebuild() {
        (target.metadataStorage.createWriterContext()).use { context ->
            reBuildMetadata(context.cubeBuilder)
            context.save()
        }
        // The target reloads the saved metadata, so newMetadata reflects the builder's edits
        // before any data is copied.
        target.onMetadataUpdated()
        this.newMetadata = target.metadata
        // The data copy, file move and bitmap rebuild all run under the source's write lock, and
        // the target is closed before its files are moved into place.
        source.metadataLock.enterWrite {
            writeToTarget(newMetadata)
            target.close()
            source.onMetadataUpdated()
            reBuilderFolder.moveFiles()
            source.onMetadataUpdated()
            endRebuild()
        }
    }

    protected open fun writeToTarget(cube: Cube) {
        val dimensionMaps = Array(cube.dimensions.count) {
            createDimensionValueMap(cube.dimensions[it])
        }
        val measureMaps = Array(cube.measures.count) {
            createMeasureValueMap(cube.measures[it])
        }

        // Dimensions are selected before measures, so reader select field i is dimension i and
        // field dimensions.count + i is measure i; the two arrays below rely on this order.
        val query = QueryBuilder(sourceMetadata).apply {
            for (dimension in cube.dimensions) addSelectField(dimension.name)
            for (measure in cube.measures) addSelectField(measure.name)
        }.query

        source.createQuerySession(query, false).use { session ->
            session.createReader().use { sourceReader ->
                val targetRow = InputRow(cube)

                val dimField = Array(cube.dimensions.count) {
                    sourceReader.selectFields[it] as IDimensionSelectField
                }
                val firstMeaIndex = cube.dimensions.count
                val meaField = Array(cube.measures.count) {
                    sourceReader.selectFields[firstMeaIndex + it] as IMeasureSelectField
                }

                target.createWriter(createAddOrUpdateStrategy()).use { targetWriter ->
                    try {
                        l@ while (sourceReader.next()) {
                            for (dimIndex in dimensionMaps.indices) {
                                val dimMap = dimensionMaps[dimIndex]
                                val value = dimMap.map(dimField[dimIndex].current)
                                // the source member has no counterpart in the target dimension
                                if (value < 0) continue@l
                                val member = dimMap.targetDimension.members[value]
                                targetRow.setDimensionValue(dimMap.targetDimension, member)
                            }

                            if (ignoreKey(targetRow.keys)) continue

                            // A row is dropped when every mapped measure value is ignored, for
                            // example all null by default; with no measures at all deleteIt stays
                            // true and no row is written.
                            var deleteIt = true
                            for (meaIndex in measureMaps.indices) {
                                val meaMap = measureMaps[meaIndex]
                                val value = meaMap.map(meaField[meaIndex].current)
                                deleteIt = deleteIt && ignoreValue(value)
                                targetRow.setMeasureValue(meaMap.targetMeasure, value)
                            }

                            if (deleteIt) continue

                            targetWriter.addOrUpdate(targetRow)
                        }
                    } finally {
                        // Runs even if the loop throws, so rows added so far are forced out of the
                        // writer.
                        ParallelTaskManager.begin().use {
                            targetWriter.force()
                        }
                    }
                }
            }
        }

    }

    /**
     * Passed straight to target.createWriter; the default supplies none.
     */
    protected open fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? =
        null


    internal open fun IInputRowWriter.addFunc(row: IInputRow) {
        addOrUpdate(row)
    }

    /**
     * Copies only the source's metadata storage into a new temporary path and opens a workspace
     * there.
     */
    private fun createTempWorkspace(): CubeWorkspace {
        val path = reBuilderFolder.createTempPath()
        source.metadataStorage.copyTo(path)
        return CubeWorkspace(path)
    }


    protected open fun reBuildMetadata(builder: CubeBuilder) {}

    protected open fun ignoreKey(key: IDimensionKeys): Boolean = false

    protected open fun ignoreValue(value: Any?): Boolean = value == null

    protected open fun endRebuild() {
        rebuildInvalidDataMinBitmap()
    }

    /**
     * Looks the cube up again through olapWorkspace by name and builds the bitmap only when it has
     * rows and at least one valid data rule.
     */
    protected open fun rebuildInvalidDataMinBitmap() {
        @Suppress("NAME_SHADOWING")
        val source = olapWorkspace.getCubeWorkspace(source.metadata.name)
        if (source.rowCount > 0 && source.metadata.validDataRules.count > 0) {
            InvalidDataMinBitmapBuilder(source).build()
        }
    }

    /**
     * Target dimensions are matched to source dimensions by name; a dimension absent from the
     * source throws.
     */
    protected open fun createDimensionValueMap(targetDimension: Dimension): DimensionValueMap {
        sourceMetadata.dimensions.tryGet(targetDimension.name)?.let {
            return createCopyDimensionValueMap(targetDimension, it)
        }
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetDimension.name)
    }

    /**
     * Measures are also matched by name, and their values are copied unchanged.
     */
    protected open fun createMeasureValueMap(targetMeasure: Measure): MeasureValueMap {
        sourceMetadata.measures.tryGet(targetMeasure.name)?.let {
            return DirectCopyMeasureValueMap(targetMeasure)
        }
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetMeasure.name)
    }

    /**
     * Yields row indices from 0 up to, but not including, source.rowCount; it is empty when the
     * cube has no rows.
     */
    protected open fun createSourceIndexSequence(): LongIterator {
        return (0 until source.rowCount).iterator()
    }

    private fun createCopyDimensionValueMap(
        targetDimension: Dimension,
        sourceDimension: Dimension
    ): DimensionValueMap {
        val sourceMembers = sourceDimension.members
        val targetMembers = targetDimension.members
        // Indexed by source fixed number, each entry holds the target position of the member with
        // the same name, or -1. Example: source A,B,C at 0,1,2 and target A at 0, C at 1 give
        // [0,-1,1], so CopyDimensionValueMap is used; an identical layout [0,1,2] gives
        // DirectCopyDimensionValueMap.
        val mapToTarget = IntArray(sourceMembers.nextUnusedPosition) {
            targetMembers.tryGet(sourceMembers.getMemberByFixedNumber(it).name)?.position ?: -1
        }

        var directCopy = true
        for (i in mapToTarget.indices) {
            if (i != mapToTarget[i]) {
                directCopy = false
                break
            }
        }
        return if (directCopy) {
            DirectCopyDimensionValueMap(targetDimension)
        } else CopyDimensionValueMap(targetDimension, mapToTarget)

    }

    /**
     * Closes the temporary workspace and then the rebuild folder.
     */
    override fun close() {
        target.close()
        reBuilderFolder.close()
    }

    /**
     * Maps a source member position to a target position; a negative result makes writeToTarget
     * skip the row.
     */
    abstract class DimensionValueMap(val targetDimension: Dimension) {
        abstract fun map(sourceMemberPosition: Int): Int
    }

    private class DirectCopyDimensionValueMap(targetDimension: Dimension) :
        DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int): Int = sourceMemberPosition
    }

    private class CopyDimensionValueMap(
        targetDimension: Dimension,
        val sourceMapToTarget: IntArray
    ) : DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int): Int = sourceMapToTarget[sourceMemberPosition]
    }

    /**
     * Converts one source measure value into the value written for targetMeasure.
     */
    abstract class MeasureValueMap(val targetMeasure: Measure) {
        abstract fun map(meaValue: Any?): Any?
    }

    private class DirectCopyMeasureValueMap(targetMeasure: Measure) : MeasureValueMap(targetMeasure) {
        override fun map(meaValue: Any?): Any? {
            return meaValue
        }
    }

}

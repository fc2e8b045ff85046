/*
 * Runs one measure metadata command against a cube. execute checks the metadata type, takes the
 * cube name from the validated owner name, and dispatches to create, alter or drop. It returns
 * null unless it throws. Create and drop edit the cube builder inside a writer context, save it,
 * and then call onMetadataUpdated on the cube workspace. Alter instead passes the cube's measures
 * to an AlterMeasureEvent run by the metadata storage. Drop also deletes the measure's data
 * directories.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * 在立方体上新建、修改或删除指标
 */
class MeasureMetadataCommand(
        private val metadataCmdInfo: MetadataCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace) {
    /**
     * 执行命令
     */
    fun execute(): CellSet?
    {
        // Any other metadata type throws IllegalArgumentException before anything is touched.
        require(metadataCmdInfo.metadataType == MetadataTypes.Measure)

        // The first element of the validated owner name is used as the cube name.
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata,
            metadataCmdInfo.ownerUniqueName, MetadataTypes.Measure)[0]

        when (metadataCmdInfo.action) {
            CommandTypes.create -> {
                createMeasure(cubeName)
            }
            CommandTypes.alter ->
            {
                alterMeasure(cubeName)
            }
            CommandTypes.drop -> {

                dropMeasure(cubeName)
            }
            else -> {
                // Any action other than create, alter or drop throws with the action in the
                // message.
                throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
            }
        }

        return null
    }

    /**
     * 修改一个指标字段的属性
     * @param cubeName 立方体名称
     */
    private fun alterMeasure(cubeName: String) {
        val measure = cubeWorkspace.metadata.measures

        // Every current measure is copied into an array, with metadataCmdInfo.dataType as the
        // requested type; metadataCmdInfo.name is not read here.
        val measureObjs = Array(measure.count, { i -> measure[i]})
        val event = AlterMeasureEvent(olapWorkspace,cubeWorkspace,cubeName,
            measureObjs, metadataCmdInfo.dataType)
        cubeWorkspace.metadataStorage.invokeEvent(event)
    }

    private fun createMeasure(cubeName: String)  {
        val fieldName = metadataCmdInfo.name
        StringValidator.validate(fieldName)
        // use closes the writer context even when a check below throws. save is reached only after
        // every check passes.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            val dimensions = cubeBuilder.dimensions
            // A new measure name must not match an existing dimension or measure in the cube
            // builder.
            if (dimensions.contains(fieldName)){
                throw Res.getRuntimeException(
                        Res.DimensionMetadataCommandException_1, fieldName, cubeName)
            }
            val measures = cubeBuilder.measures
            if (measures.contains(fieldName)){
                throw Res.getRuntimeException(
                        Res.MeasureMetadataCommandException_1, fieldName, cubeName)
            }
            //判断cube中是否已有数据
            val count = cubeWorkspace.rowCount
            // Measures can be added only while the cube is empty; a rowCount of 1 already throws a
            // not-supported exception.
            if (count > 0){
                throw Res.getNotSupportedException(Res.MeasureMetadataCommandException_4, cubeName, fieldName)
            }
            val mesureBuilder = measures.add(fieldName)
            mesureBuilder.dataType = metadataCmdInfo.dataType
            mesureBuilder.allowNull = metadataCmdInfo.allowNull
            context.save()
        }
        // Called only after the context has been saved and closed.
        cubeWorkspace.onMetadataUpdated()
    }

    private fun dropMeasure(cubeName: String)
    {
        // The measure is looked up before removal because its globalID is still needed to find its
        // data directory afterwards.
        val measure = cubeWorkspace.metadata.measures[metadataCmdInfo.name]
       val  measureName = measure.name

        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            context.cubeBuilder.measures.remove(measureName)
            context.save()
        }

        cubeWorkspace.onMetadataUpdated()
        val cubeMeta = cubeWorkspace.metadata
        // With partitioning, each partition item has its own directory,
        // rootPath/cubeName/itemKey/globalID. Otherwise a single rootPath/cubeName/globalID
        // directory is deleted.
        if (cubeMeta.enabledPartition){
             val partitionItems = cubeMeta.partition.allPartitionItems
             partitionItems.forEach { val path = olapWorkspace.rootPath
                FileTools.deleteDir(fileSafeConstructor(Paths.get(  path,cubeName,it.key,measure.globalID.toString()
                    ).toString()))}
        }
        else{
            val path = olapWorkspace.rootPath
            FileTools.deleteDir(fileSafeConstructor(Paths.get( path,cubeName,measure.globalID.toString()
            ).toString()))}
    }
}

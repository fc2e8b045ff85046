/*
 * Runs one select command against a cube and streams its rows either as JSON to an output stream
 * or as arrays to a callback. The constructor parses the command into a Query against the cube
 * metadata. Each build call then opens a query session and wraps its reader so that rows with null
 * or default measures can be skipped. It registers the command's dimension and measure fields with
 * a writer and writes the head, rows and end in that order. The session and reader are closed by
 * use blocks whether writing finishes or fails, and every row loop stops early, without an error,
 * once the cancel token says not to continue.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.DefaultWorkerCount
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcSession
import kd.bos.olapServer2.dataSources.DistinctSelectCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfoV1
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.performanceStatistics.CommandExecuteState
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IDimensionSelectFieldV1
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.ParallelQueryReader
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.distinct
import kd.bos.olapServer2.shrek.dataSources.DimensionItem
import kd.bos.olapServer2.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer2.shrek.dataSources.MeasureItem
import kd.bos.olapServer2.shrek.dataSources.SelectMetaData
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class SelectCommandExecutor(
    private val command: SelectCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace)
{
    /**
     * Captured once at construction; each row loop checks it only after advancing the reader, so
     * cancellation ends output at a row boundary.
     */
    private val cancelToken : IContinueToken = CancellableToken.continueToken

    val query : Query

    /**
     * The query is built eagerly, so a command the parser rejects fails here, before any session
     * is opened, and every build method shares this same Query.
     */
    init {
        val queryBuilder = QueryBuilder(cubeWorkspace.metadata)
        queryBuilder.parseCommand(command)
        query = queryBuilder.query
    }

    fun buildResult(outputStream: OutputStream){
        // Branch order matters: command is typed as SelectCommandInfo, so that branch catches
        // every command not matched above it, and the V1 and distinct checks must stay first.
        when(command){
            is SelectCommandInfoV1 -> buildResultV1(outputStream)
            is DistinctSelectCommandInfo -> buildDistinctResult(outputStream)
            is SelectCommandInfo -> buildResultV3(outputStream)
            else -> throw Res.getNotSupportedException(Res.UnsupportedCommandInfoException, command.toString())
        }
    }

    fun buildResult(consumer:(Array<Any?>)->Unit){
        buildResult(consumer, true)
    }

    /**
     * The reader lists dimension fields first, which is why the first dimSize field names are
     * looked up as cube dimensions. The same values array is refilled for every row and passed to
     * consumer, so a consumer that keeps rows must copy them. With outputMemberName false, the
     * member object is passed instead of its name.
     */
    fun buildResult(consumer: (Array<Any?>)->Unit, outputMemberName: Boolean){
        createQuerySession().use { dynamicCalcSession ->
            createReader2(dynamicCalcSession).excludeSpecialMeasure(
                    command.excludeNull,
                    command.excludeNullOrDefault).use { dynamicCalcReader ->
                val head : Cube = cubeWorkspace.metadata
                val dimSize : Int = query.dimensions.count
                val measureSize : Int = query.measures.count
                val fields = dynamicCalcReader.selectFields
                val dims = Array(dimSize) { i -> head.dimensions[fields[i].name].members }
                val values = arrayOfNulls<Any>(fields.count)
                // Output row layout: measures first, then dimensions
                while (dynamicCalcReader.next() && cancelToken.canContinue()) {
                    // Index shift example with 2 dimensions and 3 measures: dimension fields 0 and
                    // 1 land in slots 3 and 4, and measure fields 2, 3 and 4 land in slots 0, 1
                    // and 2.
                    for (i in values.indices) {
                        val field = fields[i]
                        if (field is IDimensionSelectField){
                            val member = dims[i].get(field.current)
                            values[i + measureSize] = if (outputMemberName) member.name else member
                        }
                        else if(field is IMeasureSelectField){
                            values[i - dimSize] = field.current
                        }
                        else {
                            throw NotSupportedException()
                        }
                    }
                    consumer(values)
                }
            }
        }
    }

    private fun buildResultV1(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession ->
            dynamicCalcSession.createReader().excludeSpecialMeasure(
            command.excludeNull,
            command.excludeNullOrDefault).use { dynamicCalcReader->
                dynamicCalcReader.run {
                    // Metadata and fields are built only after the first row is read, and an empty
                    // result writes nothing, not even a head or end; the do-while writes that
                    // already-read row before advancing.
                    if(next()){
                        val jsonWriter = QueryJsonWriterV1(buildSelectMetadataV1(this), outputStream)
                        buildJsonWriter(jsonWriter, this)
                        jsonWriter.writeHead()
                        do{
                            jsonWriter.writeRow()
                        }while(next() && cancelToken.canContinue())
                        jsonWriter.writeEnd()
                    }

                }
            }
        }
    }

    /**
     * Unlike the V1 path, this writes the head and end even when no row passes, and the reader is
     * cut to query.top rows.
     */
    private fun buildResultV3(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession ->
            createReader2(dynamicCalcSession).excludeSpecialMeasure(
                    command.excludeNull,
                    command.excludeNullOrDefault).top(query.top, false).use { dynamicCalcReader->
                //#region writer
                val jsonWriter = QueryJsonWriter(buildSelectMetadataV3(), outputStream)
                buildJsonWriter(jsonWriter, dynamicCalcReader)
                jsonWriter.writeHead()

                while(dynamicCalcReader.next() && cancelToken.canContinue()){
                    jsonWriter.writeRow()
                }

                jsonWriter.writeEnd()
                // Only a DynamicCalcSession reports a source row count; it is stored only if the
                // writer has a command context.
                if (dynamicCalcSession is DynamicCalcSession){
                    jsonWriter.commandContext?.setState(CommandExecuteState.selectCount, dynamicCalcSession.getSourceRowCount());
                }
                //#endregion
            }
        }
    }

    private fun createQuerySession() : IQuerySession {
        // Parallel execution is chosen only for an unlimited command (top of 0) when more than one
        // worker is configured; createReader2 repeats the same test, so a ParallelQueryReader is
        // paired only with a session built that way.
        val isParallel = (command.top == 0L) && (DefaultWorkerCount > 1)
        return DynamicCalcQuerySessionBuilder.createQuerySession(
                cubeWorkspace, olapWorkspace.tempPool, query, isParallel, true)
    }

    private fun createReader2(session: IQuerySession) : IQueryReader{
        if (session is DynamicCalcSession && command.top == 0L && DefaultWorkerCount > 1) {
            return ParallelQueryReader(session);
        }
        return session.createReader();
    }

    private fun buildDistinctResult(outputStream: OutputStream){
        // Clamps the row limit: a top of 0 or less becomes 1,000,000, 5,000 stays 5,000, and
        // 2,000,000 becomes 1,000,000. The query's own top is then cleared, and the cap is applied
        // by top() after distinct.
        val top = if(query.top <= 0L) 1_000_000L else minOf(query.top, 1_000_000L)
        query.top = 0
        cubeWorkspace.createQuerySession(query, false).use { querySession->
            querySession.createReader().excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault)
                    .distinct(olapWorkspace.tempPool, cubeWorkspace.metadata, query)
                    .top(top, false).use { queryReader ->
                //#region writer
                val jsonWriter = QueryJsonWriter(buildSelectMetadataV3(false), outputStream)
                for(dimension in command.dimensions){
                    jsonWriter.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
                }
                jsonWriter.writeHead()

                while(queryReader.next() && cancelToken.canContinue()){
                    jsonWriter.writeRow()
                }

                jsonWriter.writeEnd()
                //#endregion
            }
        }
    }

    /**
     * Fields are registered in the command's own order; a name whose reader field is of the other
     * kind fails the cast with a ClassCastException.
     */
    private fun buildJsonWriter(jsonWriter: IQueryJsonWriter, queryReader: IQueryReader){
        //#region field
        for(dimension in command.dimensions){
            jsonWriter.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
        }
        for(measure in command.measures){
            jsonWriter.addMeasureField(queryReader.selectFields[measure] as IMeasureSelectField)
        }
        //#endregion
    }

    /**
     * For each requested dimension, the V1 metadata lists the names of that field's output
     * members, while measures are listed by name only.
     */
    private fun buildSelectMetadataV1(queryReader: IQueryReader) : SelectMetaDataV1{
        val selectMetadata = SelectMetaDataV1()
        for(dimension in command.dimensions){
            val dimField = queryReader.selectFields[dimension] as IDimensionSelectFieldV1
            selectMetadata.addDimensionItem(DimensionItemV1(dimension, dimField.outMembers.map{x->x.name}.toCollection(ArrayList())))
        }
        for(measure in command.measures){
            selectMetadata.addMeasure(measure)
        }
        return selectMetadata
    }

    /**
     * Dimensions are always described as strings, while each measure takes its data type from the
     * cube's measure definition.
     */
    private fun buildSelectMetadataV3(addMeasureFlag: Boolean = true ) : SelectMetaData{
        val cube = cubeWorkspace.metadata
        val selectMetadata = SelectMetaData()
        for(dimension in command.dimensions){
            selectMetadata.addDimensionItem(DimensionItem(dimension, OlapDataTypes.string))
        }
        if (addMeasureFlag) {
            val mes = cube.measures
            for (measure in command.measures) {
                selectMetadata.addMeasure(MeasureItem(measure, mes[measure].dataType))
            }
        }
        return selectMetadata
    }
}

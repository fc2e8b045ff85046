/*
 * Writes query results as a JSON array through a Jackson generator. Field writers are registered
 * first, while the state is 0 or 1. Measure writers go at their position in the metadata's measure
 * list, and dimension writers come after all measures. writeCore then requires state 2 before it
 * emits a line separator and the array.
 */
package kd.bos.olapServer2.query

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.io.SerializedString
import kd.bos.olapServer2.selects.DimensionFieldWriter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.MeasureFieldWriter
import kd.bos.olapServer2.shrek.dataSources.DimensionItem
import kd.bos.olapServer2.shrek.dataSources.MeasureItem
import kd.bos.olapServer2.shrek.dataSources.SelectMetaData
import kd.bos.olapServer2.tools.JsonHelper
import java.io.OutputStream

internal class QueryJsonWriter(selectMetadata: SelectMetaData,outputStream: OutputStream)
    :AbstractQueryJsonWriter<SelectMetaData,DimensionItem,MeasureItem>(selectMetadata,selectMetadata.dimensions,selectMetadata.measures,outputStream){
    private val lineSeparator=System.getProperty("line.separator")
    private val jsonGen=JsonHelper.defaultFactory.createGenerator(outputWriter)
        .setRootValueSeparator(SerializedString(""))
        .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    override fun writeCore(){
        require(this.state==2)
        jsonGen.writeRaw(lineSeparator)
        jsonGen.writeStartArray()
        // The base class's row writers are run in order between the array brackets.
        rowWriters.forEach {
            it.write()
        }
        jsonGen.writeEndArray()
    }
    override fun addDimensionField(dimField: IDimensionSelectField ){
        require(this.state in 0..1)
        // This is the position of the dimension whose name matches in the metadata list, before
        // the offset below is added.
        var index1=getIndex(dimensions) {
            dimField.name==it.Name
        }
        var  writer= DimensionFieldWriter(dimField,jsonGen)

        // Dimension writers come after all measure writers
        writers[index1+measures.size]=writer
        this.state=1
    }
    override fun addMeasureField(meaField: IMeasureSelectField){
        require(this.state in 0..1)
        var writer= MeasureFieldWriter(meaField,jsonGen)
        var index=0
        // This is a linear search by name, and the first match wins.
        for(i in measures.indices){
            if(measures[i].Name==meaField.name) {
                index =i
                break
            }
        }
        writers[index]=writer
        this.state=1
    }
    override fun writeEnd(){
        // Flushing first pushes any buffered JSON into the output writer before the base class
        // ends writing.
        jsonGen.flush()
        super.writeEnd()
    }
}

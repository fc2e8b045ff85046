/*
 * Writes query rows as a JSON array through outputWriter, using field writers that all append into
 * one shared StringBuilder. addMeasureField and addDimensionField register writers while state is
 * 0 or 1: measures take slots by their index in measures, and dimensions come after them.
 * writeCore requires state 2, writes each row writer into the buffer with commas between them,
 * sends the buffer out as one string and then clears it.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream

import kd.bos.olapServer2.selects.DimensionFieldWriterV1
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.selects.MeasureFieldWriterV1
import kd.bos.olapServer2.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1

/**
 * <b>Caution: 该json结构不带外部的”{}“</b>
 * */
internal class QueryJsonWriterV1(selectMetadata: SelectMetaDataV1, outputStream: OutputStream) :
        AbstractQueryJsonWriter<SelectMetaDataV1, DimensionItemV1, String>(
                selectMetadata,
                selectMetadata.dimensions,
                selectMetadata.measures,
                outputStream
        ) {

    /**
     * Every field writer built here gets this same buffer, so the writers append straight into it.
     */
    private val sb = StringBuilder();

    override fun writeCore() {
        require(state == 2)
        sb.appendln();
        sb.append("[");

        val ws = rowWriters;//可能需要改为延迟加载

        // This needs at least one writer. The first one is written with no leading comma, and the
        // loop puts "," before each later one, so three writers give "[a,b,c]".
        ws[0].write();

        var i5 = 1;

        val length = writers.size;
        while (i5 < length) {
            val i6 = i5++;

            sb.append(",");
            ws[i6].write()
        }

        sb.append("]")

        outputWriter.write(sb.toString())
        // Clearing the buffer stops this batch from being written again on the next writeCore
        // call.
        sb.setLength(0)
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(state in 0..1)

        val writer = DimensionFieldWriterV1(dimField, sb)

        val index1 = getIndex(dimensions) { dimField.name == it.Name }

        // Dimension slots follow all the measure slots: with 3 measures, the dimension found at
        // index 1 goes to slot 4.
        writers[index1 + measures.size] = writer

        state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(state in 0..1)

        val writer = MeasureFieldWriterV1(meaField, sb)

        val index = measures.indexOf(meaField.name)

        writers[index] = writer

        state = 1
    }
}

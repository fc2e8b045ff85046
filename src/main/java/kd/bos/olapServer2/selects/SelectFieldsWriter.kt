/*
 * Clears the shared builder, then runs each field writer in order, appending a comma between
 * consecutive writers.
 */
package kd.bos.olapServer2.selects

class SelectFieldsWriter(private val writers:Array<ISelectFieldWriter>, private val sb:StringBuilder ) {

    init {
        // write calls writers[0] unconditionally, so at least one writer is required.
        require(writers.isNotEmpty())
    }

    public fun write(){
         sb.setLength(0)
        writers[0].write()
        for (i in 1 until writers.size){
            sb.append(',')
            writers[i].write()
        }
    }
}

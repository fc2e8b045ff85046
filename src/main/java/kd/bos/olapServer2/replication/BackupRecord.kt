/*
 * Builds a backup entry from a CSV row: name, then start and end as longs.
 */
package kd.bos.olapServer2.replication

import org.apache.commons.csv.CSVRecord

data class BackupRecord(val name:String, val start:Long, val end:Long){
    constructor(record: CSVRecord) : this(record[0].toString(), record[1].toLong(), record[2].toLong())
}

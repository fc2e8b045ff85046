/*
 * Predicate that matches a CSV row when its first column equals the dir string passed to the
 * constructor.
 */
package kd.bos.olapServer2.replication

import org.apache.commons.csv.CSVRecord

internal class BackupUtilGetControlConfigRecordClosure2(private val dir:String) : (CSVRecord) -> Boolean {
    override fun invoke(record: CSVRecord): Boolean {
        return record[0] == dir
    }
}

/*
 * Predicate on CSV rows that accepts every record, whatever its contents.
 */
package kd.bos.olapServer2.replication

import org.apache.commons.csv.CSVRecord

internal object BackupUtilCsvRecordClosure : (CSVRecord) -> Boolean {
    override fun invoke(record: CSVRecord): Boolean {
        return true
    }
}

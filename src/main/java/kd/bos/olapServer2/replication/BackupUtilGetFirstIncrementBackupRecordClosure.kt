/*
 * Predicate accepting a CSV row whose start column is strictly below its end column.
 */
package kd.bos.olapServer2.replication

import org.apache.commons.csv.CSVRecord

internal object BackupUtilGetFirstIncrementBackupRecordClosure : (CSVRecord) -> Boolean {
    override fun invoke(record: CSVRecord): Boolean {
        val startLsn = record[1]
        val endLsn = record[2]
        // Both columns are compared as numbers, not text, so a start of "5" is below an end of
        // "12".
        return (startLsn.toBigInteger() < endLsn.toBigInteger())
    }
}

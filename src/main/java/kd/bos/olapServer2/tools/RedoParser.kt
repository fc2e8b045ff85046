/*
 * Dumps redo records to a text file. RedoRecordReader walks the redo log at redoPath under a
 * SlaveLSNContext built from startLSN and endLSN. Each record is written with a prefix holding its
 * start page's LSN, version and timestamp.
 */
package kd.bos.olapServer2.tools

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.SlaveLSNContext

class RedoParser(private val startLSN: Long, private val endLSN: Long, private val redoPath: String, private val parseFilePath: String) {

    fun parse(){
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN)
        val recordItr = RedoRecordReader(redoPath, slaveLSNContext)
        val parseFile = fileSafeConstructor(parseFilePath)
        // The target is checked before any output stream is opened, so a directory path fails
        // without writing anything.
        if(parseFile.isDirectory){
            throw RuntimeException("$parseFilePath is a directory, but required a file.")
        }


        BufferedWriter(OutputStreamWriter(parseFile.safeOutputStream())).use {writer->

            while(recordItr.next()){
                val recordWithPage = recordItr.current
                val page = recordWithPage.startPage
                val record = recordWithPage.record
                val lsn = page.pageLSN
                val version = page.version

                val sdf = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
                val timestamp = sdf.format(page.timestamp)
                // The head has the form "[lsn version yyyy-MM-dd HH:mm:ss] ", with all three
                // values taken from the page where the record starts.
                val lineHead = "[$lsn $version $timestamp] "
                writer.append("$lineHead$record")
            }
        }

    }
}

/*
 * Keeps a tab-delimited log named backup.record under the backup root, one row per backup holding
 * the backup directory name, a start value and an end value. Rows whose start equals end are
 * treated as total backups and the others as increments. The constructor opens an appending
 * printer and caches the last row, and writeBackupRecord appends, flushes and refreshes that
 * cache. Every query opens a new parser and scans the file from the top, so a row is visible to
 * queries once it has been flushed. copyRedo uses the rows that overlap a replay interval to copy
 * redo files out of backup directories, and close releases the printer.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

/**
 *  备份专用工具，备份后生成备份目录名，并生成备份记录文档，记录备份区间
 *  @param backupPath 备份的路径，所有备份的目录存放
 */

class BackupUtil(private val backupPath:String,//备份的路径，所有备份的目录存放
                 mustExist:Boolean) : Closeable {
    /**
     * The printer and every parser share this format, so rows are written and read back with the
     * same tab delimiter.
     */
    private val csvFormat = CSVFormat.DEFAULT.withDelimiter('\t')
    private val recordFile : String
    private val csvPrinter : CSVPrinter
    /**
     * Stays null while the log has no rows, and is replaced on each writeBackupRecord call.
     */
    private var _lastRecord : BackupRecord?=null
    private var _isClose = false


    init {
        // When the log is missing, the constructor throws if mustExist is set and otherwise
        // creates an empty file.
        val filepath = Paths.get(backupPath, "backup.record").toFile()
        if(!filepath.exists()) {
            if(mustExist)
                throw Res.getRuntimeException(Res.BackupUtilExcetion_1,filepath)
            else
                filepath.createNewFile()
        }
        recordFile = filepath.path

        // Opened in append mode so rows already in the file are kept.
        csvPrinter = CSVPrinter(PrintWriter(BufferedOutputStream(FileOutputStream(recordFile, true))), csvFormat)
        //寻找最后一条备份数据

        val lastRecord = findLastRecord(BackupUtilCsvRecordClosure)

        if(lastRecord != null){
            // A last row without exactly three columns stops construction with an
            // IllegalArgumentException.
            require(lastRecord.size()==3)
            _lastRecord = BackupRecord(lastRecord.get(0), lastRecord.get(1).toLong(), lastRecord.get(2).toLong())
        }
    }

    fun getCsvParse() : CSVParser {
        // Each call returns a new parser that the caller must close, and the BOM wrapper strips a
        // leading byte-order mark so it does not end up in the first field.
        return csvFormat.parse(BufferedReader(InputStreamReader(BOMInputStream(fileInputStreamSafeConstructor(recordFile)), Charsets.UTF_8)))
    }

    /**
     * Returns the first matching row in file order, or null; use closes the parser even on the
     * early return.
     */
    private fun findFirstRecord(condition : (CSVRecord)->Boolean) : CSVRecord?{
        getCsvParse().use { csvParser ->
            val itr = csvParser.iterator()
            while(itr.hasNext()){
                val record = itr.next()
                if(condition(record))
                    return record
            }
        }
        return null
    }

    /**
     * Reads the whole file, so a later match always replaces an earlier one.
     */
    private fun findLastRecord(condition : (CSVRecord)->Boolean) : CSVRecord?{
        getCsvParse().use { csvParser ->
            val itr = csvParser.iterator()
            var last : CSVRecord? = null
            while(itr.hasNext()){
                val record = itr.next()
                if(condition(record))
                    last = record
            }
            return last
        }
    }
    //返回记录按照时间排序
    private fun findLastCountRecord(count:Int) : Array<CSVRecord>{
        require(count>0)
        getCsvParse().use { csvParser ->
            val itr = csvParser.iterator()

            // Works as a ring buffer of the last count rows, each tagged with its row index. For
            // example, with count 3 and 5 rows the slots end up holding rows 3, 4 and 2, out of
            // file order.
            val lastCountRecords = arrayOfNulls<Pair<Int,CSVRecord>>(count)
            var recordCount = 0
            while(itr.hasNext()){
                val record = itr.next()
                lastCountRecords[recordCount%count] = Pair(recordCount, record)
                recordCount++
            }

            // With no more rows than slots, the buffer never wrapped and the first recordCount
            // slots are already in file order; an empty log gives an empty array.
            return if(recordCount<=count){
                lastCountRecords.toMutableList().subList(0, recordCount).map{it!!.second}.toTypedArray()
            }else {
                if (lastCountRecords.size > 1) {
                    // Only a wrapped buffer is reordered, using the BackupUtilClosure comparator.
                    lastCountRecords.sortWith(BackupUtilClosure())
                }
                (lastCountRecords.map { it!!.second }.toTypedArray())
            }

        }
    }
    /**
     * Only builds the path and does not create the directory. Names are second-precision
     * timestamps, so a second call within the same second fails the require.
     */
    fun getBackupDir(type : BackupType) : File{
        val str =
                when(type){
                    BackupType.Increment ->"-increment"
                    BackupType.Total,BackupType.LockTotal -> "-total"
                }
        val dirName =   SimpleDateFormat("yyyyMMddHHmmss").format(Date())+str
        val dir = Paths.get(backupPath,dirName).toFile()
        //检查目前目录是否存在
        require(!dir.exists(),{"backup directory $dir 已存在"})
        return dir
    }
    //记录一次备份
    fun writeBackupRecord(dirName: String,  start: Long, end : Long){
        // Flushed at once because queries reread the file from disk.
        csvPrinter.printRecord(dirName, start, end)
        csvPrinter.flush()
        _lastRecord = BackupRecord(dirName, start,end)
    }

    //最后一次备份记录
    fun getLastPoint() = _lastRecord
    //获取最后几个备份目录名
    fun getBackupRecords(lastCount:Int = 10) : List<String>{
        //最后几个备份文件
        return findLastCountRecord(lastCount).map{it.get(0)}
    }
    fun getLastTotalBackup() : BackupRecord? {
        //最后的备份
        val record = findLastRecord(BackupUtilGetLastTotalBackupRecordClosure)
        record ?: return null
        require(record.size()==3,{"BackupUtil parse error."})
        return BackupRecord(record)
    }
    //第一个增量备份
    fun getFirstIncrementBackup() : BackupRecord?{
        val record = findFirstRecord(BackupUtilGetFirstIncrementBackupRecordClosure)
        record ?: return null
        require(record.size()==3,{"BackupUtil parse error"})
        return BackupRecord(record)
    }
    //查询某个时间点（含时间点）前最后一次全量备份
    fun getLastTotalBackupBefore(time:Long) : BackupRecord?{
        //最后的备份
        val record = findLastRecord { parseBackupTime(it.get(0))<=time&&it.get(1)==it.get(2)}
        return record?.let{BackupRecord(it)}
    }
    //查询某个时间点（含时间点）前第一个增量备份
    fun getLastIncrementBackupBefore(time:Long) : BackupRecord?{
        // Scans from the top, so this returns the earliest increment at or before time.
        val record = findFirstRecord { parseBackupTime(it.get(0))<=time&&it.get(1)!=it.get(2)}
        return record?.let{BackupRecord(it)}
    }
    fun getFirstIncrementBackupAfter1(time:Long) : Long{
        val record = findFirstRecord { parseBackupTime(it.get(0))>time&&it.get(1)!=it.get(2)}
        // Returns the end value of that increment, or -1 when none follows time.
        return record?.get(2)?.toLong()?:-1
    }
    fun getFirstRecordAfter(time:Long)  :BackupRecord?{
        val record = findFirstRecord { parseBackupTime(it.get(0))>time}
        return record?.let{BackupRecord(it)}
    }
    //备份目录名称 年月日时分秒-increment 或 年月日时分秒-total
    fun parseBackupTime(backupDir : String) : Long{
        // Only the text before the first '-' is passed on as the timestamp.
        return TimeUtil.toTimeStamp(backupDir.split('-', limit = 2)[0])
    }
    //将备份目录中的redo复制到目标目录中
    fun copyRedo(replayStart:Long, replayEnd:Long, destPath:String, skipTotal : Boolean = false){
        require(replayEnd>replayStart,{"replayEnd must more than replayStart"})
        getCsvParse().use { csvParser ->
            val recordItr = csvParser.iterator()
            var noCopy = true

            while(recordItr.hasNext()){
                val record = recordItr.next()
                val start = record.get(1).toLong()
                val end = record.get(2).toLong()
                //全量备份记录
                if(start==end) {
                    if(start<=replayStart)//小于目录,跳过全量备份
                        continue
                    else if(!skipTotal)//大于目录，需要跳过全量备份
                        throw Res.getRuntimeException(Res.BackupUtilExcetion_3)
                }
                //判断，备份区间不在恢复区间以内
                if(!(start<replayEnd&&replayStart<end))
                    continue
                //redo所有文件
                noCopy=false
                // Copying begins at the file holding max(start, replayStart), so the earlier files
                // of the backup are left out.
                val curStart = LSNUtil.fileLSN(max(record.get(1).toLong(), replayStart))
                val curEnd = LSNUtil.fileLSN(record.get(2).toLong())
                var cur = curStart
                //复制文件
                while(cur<=curEnd){
                    val srcFile= LSNUtil.getFileName(cur)
                    val sourcePath = Paths.get(backupPath,record.get(0),srcFile)
                    if(!sourcePath.toFile().exists())
                        throw Res.getRuntimeException(Res.BackupUtilExcetion_4,sourcePath)
                    // The file position advances before the size check so that its continue cannot
                    // repeat the same file.
                    cur= LSNUtil.nextFileLSN(cur)
                    //文件未写满且备份结束点不是恢复结束点时跳过
                    if(sourcePath.toFile().length()<16*1024*1024)
                        if(record.get(2).toLong()!=replayEnd)
                            continue
                    val destPathFile = Paths.get(destPath,srcFile)
                    // Called without options, so it throws if the target file already exists.
                    Files.copy(sourcePath,destPathFile)
                    noCopy=false
                }
            }
            // Thrown when no row overlapped the replay interval.
            if(noCopy){
                throw Res.getRuntimeException(Res.BackupUtilExcetion_2)
            }
        }
    }
    fun copyRecoveryFilesToBackup(sourcePath: String, startLsn : Long, endLsn: Long) {
        copyRecoveryFiles(sourcePath, startLsn, endLsn, backupPath)
    }
    fun copyRecoveryFilesFromBackup(startLsn : Long, endLsn: Long, targetPath: String) {
        copyRecoveryFiles(backupPath, startLsn, endLsn, targetPath)
    }

    fun getControlConfig(backRecord: BackupRecord?) : ControlConfig{
        //寻找对应的配置文件
        val dir = backRecord!!.name
        // Throws a NullPointerException on a null record, and throws when no row matches the
        // record's name.
        val record = findLastRecord(BackupUtilGetControlConfigRecordClosure(dir))?:throw Res.getRuntimeException(Res.BackupUtilExcetion_5,dir)
        return ControlConfig(record.get(1).toLong(),record.get(2).toLong())
    }

    fun getControlConfig(dir:String) : ControlConfig{
        //寻找对应的配置文件
        val record = findLastRecord(BackupUtilGetControlConfigRecordClosure2(dir) )?:throw Res.getRuntimeException(Res.BackupUtilExcetion_5,dir)
        return ControlConfig(record.get(1).toLong(),record.get(2).toLong())
    }

    /**
     * The flag makes repeated close calls harmless.
     */
    override fun close() {
        if(!_isClose) {
            csvPrinter.close()
            _isClose = true
        }
    }

    companion object {
        /**
         * Copies .backup files whose LSN lies in the half-open range from startLsn to endLsn,
         * leaves files already present at the target untouched, and does nothing when the source
         * recovery path does not exist.
         */
        fun copyRecoveryFiles(sourcePath: String, startLsn: Long, endLsn: Long, targetPath: String) {
            val path = RecoveryFiles.getOrCreatePath(sourcePath)
            if (FileTools.isExist(path)) {
                val files = File(path).listFiles { _, name -> name.endsWith(".backup") }
                val realTargetPath = RecoveryFiles.getOrCreatePath(targetPath, if (files.isEmpty()) false else true)
                for (file in files) {
                    val name = file.name
                    val fileLsn = LSNUtil.getLsnByBackupFileName(file.nameWithoutExtension)
                    if (startLsn <= fileLsn && fileLsn < endLsn) {
                        val targetFilePath = Paths.get(realTargetPath, name)
                        if (Files.exists(targetFilePath)==false) {
                            Files.copy(file.toPath(), targetFilePath, StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
        }
    }
}

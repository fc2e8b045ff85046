/*
 * Appends redo pages at the byte offset that the context's next write page maps to, padding any
 * gap first, and rolls over to a new segment once the next page would start the following file. On
 * construction it first checks that no existing redo file reaches past the next write page, and
 * then removes redo segments and recovery backups that fall outside the window of keepSegments
 * files. After each rollover, the segment keepSegments files back and its matching backups are
 * deleted. A keepSegments of zero or less turns off all deletion.
 */
package kd.bos.olapServer2.replication

import java.nio.file.StandardOpenOption
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.Res

/**
 * @description  appends redo pages to the current tail file and switches to the next file when it is full
 */
internal class WritedRedoFile(
            private val path:String,
            private val context:LSNContext,
            private val keepSegments:Int)
            : RedoFile(context.nextWritePage, path, StandardOpenOption.CREATE, StandardOpenOption.APPEND){

    /**
     * @description check if redofile LSN mismatch from the position, then remove expired segments
     */
    init {
        // The consistency check runs before any cleanup, so a directory that does not match the
        // context throws before any file is deleted.
        checkInitLSN()
        clearPast()
    }

    fun writePage(page:RedoPage):Boolean{
        val dataSize = page.buffer.position()
        // Flipping sets the limit to the bytes filled, so only that much is written.
        page.buffer.flip()

        //fill any gap before the target page so the file has no holes
        while (fd.size() < LSNUtil.getPageStartPosition(context.nextWritePage)) {
            // A duplicate is written so the page buffer stays at position 0 for the real write
            // below, and each pass extends the file from its current end.
            fd.write(page.buffer.duplicate(), fd.size())
        }
        val writeSize = fd.write(page.buffer, LSNUtil.getPageStartPosition(context.nextWritePage))
        // A short write fails here instead of leaving a partial page.
        require(writeSize == dataSize)
        val nextWritePage = LSNUtil.nextPageLSN(context.nextWritePage)
        // When the next page is the first page of the following file, the current file is full.
        if(nextWritePage == nextFileLsn){
            switchFile()
            deleteLast(nextWritePage)
        }
        return true
    }

    private fun deleteLast(lastPage:Long){
        if (keepSegments <= 0) {
            return
        }
        // A result of -1 means no file lies that far back yet, so nothing is deleted.
        val deleteFileLsn = LSNUtil.prevFileLSN(lastPage, keepSegments.toLong())
        if (deleteFileLsn == -1L) {
            return
        }
        val deleteFile = Paths.get(path, LSNUtil.getFileName(deleteFileLsn)).toFile()
        if (deleteFile.exists()) {
            deleteFile.delete()
        }
        deleteRecoveryFiles(deleteFileLsn)
    }

    private fun clearPast() {
        if (keepSegments <= 0) {
            return
        }
        val nextLsn = context.nextWritePage
        val lastDeleteLsn = LSNUtil.prevFileLSN(nextLsn, keepSegments.toLong())
        if (lastDeleteLsn == -1L) {
            return
        }
        // This keeps the file now being written out of the deletion range.
        require(lastDeleteLsn != LSNUtil.fileLSN(nextLsn))
        val lastDeleteFile = LSNUtil.getFileName(lastDeleteLsn)
        fileSafeConstructor(path).listFiles { _, fileName -> fileName.endsWith(".redo") }?.forEach {
            // Names are compared as strings, so this follows LSN order only while file names keep
            // a fixed width.
            if (it.name <= lastDeleteFile) {
                it.delete()
            }
        }
        deleteRecoveryFiles(lastDeleteLsn)
    }

    private fun deleteRecoveryFiles(delLsn: Long) {
        val recoveryBackupPath = RecoveryFiles.getOrCreatePath(path)
        fileSafeConstructor(recoveryBackupPath).listFiles { _, fileName -> fileName.endsWith(".backup") }?.forEach {
            val fileLsn = LSNUtil.getLsnByBackupFileName(it.nameWithoutExtension)
            // Backups at or before the deleted segment's LSN are dropped along with it.
            if (fileLsn <= delLsn)
                it.delete()
        }
    }

    /**
     * @description check the file offset if correct, throw exception if the last redo file
     * extends past the context's next write page
     */
    fun checkInitLSN(){
        // This default applies when no redo file exists; File.length then returns 0 for the
        // missing file.
        var maxFileName = "00_0000_0000.redo"
        fileSafeConstructor(path).walk()
                .maxDepth(1)
                .filter { it.isFile }
                .filter { it.extension == "redo" }
                .forEach{
                    if(it.name > maxFileName){
                        maxFileName = it.name
                    }
                }
        val lastFileName = maxFileName.substringBefore('.')
        val lastFileSize = Paths.get(path, maxFileName).toFile().length()
        val lastLSN = LSNUtil.getLsnByFileName(lastFileName, lastFileSize)
        if(lastLSN > context.nextWritePage){
            throw Res.getRuntimeException(Res.WritedRedoFileException_1, lastLSN, context.nextWritePage)
        }
    }
}

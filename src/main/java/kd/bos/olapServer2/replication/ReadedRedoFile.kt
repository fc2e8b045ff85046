/*
 * Reads redo pages in order for a slave, using its LSN context as the cursor. Pages remain while
 * the next read page is below the next write page, and each read moves the read position forward
 * by one page.
 */
package kd.bos.olapServer2.replication

import java.nio.file.StandardOpenOption

class ReadedRedoFile(
    path: String,
    private val slaveLSNContext: SlaveLSNContext,
    isIncrement: Boolean=false
) : RedoFile(slaveLSNContext.nextReadPage, path, StandardOpenOption.READ),
    Iterator<ReadedRedoPage> {

    /**
     * One page buffer is reused on every call, so each page must be consumed before calling next
     * again.
     */
    private val redoPage = ReadedRedoPage(isIncrement)
    override fun hasNext(): Boolean {
        return slaveLSNContext.nextReadPage < slaveLSNContext.nextWritePage
    }

    override fun next(): ReadedRedoPage {
        val currentPage = slaveLSNContext.nextReadPage
        // Reaching the current file's boundary LSN switches reading to the next redo file.
        if (currentPage == this.nextFileLsn) {
            super.switchFile()
        }
        redoPage.buffer.clear()
        val result = fd.read(redoPage.buffer, LSNUtil.getPageStartPosition(currentPage))
        redoPage.buffer.flip()
        require(result > 0)
        slaveLSNContext.nextReadPage = LSNUtil.nextPageLSN(currentPage)
        return redoPage
    }
}

/*
 * Gathers encoded redo records in an in-memory page and passes full or forced pages to sync,
 * moving the shared MasterLSNContext.currentPage to the next page LSN on each switch. Writers call
 * tryMerge, which returns the LSN of the page that holds their record, or -1 when the page latch
 * is busy. They can later call forceSync with that LSN to push the page out. The page is always
 * reached through activeIndex.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.ByteBuffer

import kd.bos.olapServer2.collections.SpinWait

/**
      ---------------------------------          -------------------------------
      |                               |           |                             |
      |      writedRedoPage[0]        |           |    writedRedoPage[1]        |
      |                               |           |                             |
      ---------------------------------           -------------------------------
                active
 */
class RedoBuffer(private val masterLSNContext: MasterLSNContext, private val sync: (RedoPage) -> Unit) : Closeable {

    companion object {
        private const val pageCount = 2
    }

    private val pages: Array<WritedRedoPage> = Array(pageCount) { WritedRedoPage() }
    @Volatile
    private var activeIndex: Int = 0

    init {
        // The first page takes the context's current LSN, so numbering continues from wherever the
        // context stands.
        pages[activeIndex].reset(masterLSNContext.currentPage)
    }

    /**
     * Flush comes before reset, or the buffered records would be wiped unsynced. currentPage is
     * updated last, so it names a page that is already reset. tryMerge and forceSync call this
     * while holding the latch.
     */
    private fun switchPage() {
        pages[activeIndex].flush(sync)
        val newPageLSN = LSNUtil.nextPageLSN(masterLSNContext.currentPage)
        pages[activeIndex].reset(newPageLSN)
        masterLSNContext.currentPage = newPageLSN
    }

    /**
     * 尝试合并redoRecord到page中
     * 如果成功, 返回值为当前的pageLSN
     * 如果 recordLen大于当前page的剩余空间, 将当前page刷出并切换到下一页面
     * 如果无法锁住当前page, 返回-1
     */
    internal fun tryMerge(src: ByteBuffer): Long {
        val activePage = pages[activeIndex]

        return if (activePage.tryLatch()) {
            try {

                // A false merge means the record did not fit. The page is flushed and reset to the
                // next LSN, and the merge is retried once on the empty page; the retry's result is
                // not checked.
                when (activePage.merge(src)) {
                    true -> {

                    }

                    false -> {
                        switchPage()
                        activePage.merge(src)
                    }
                }
                // This is read after merging, so after a switch it is the new page's LSN, where
                // the record landed.
                masterLSNContext.currentPage

            } finally {
                activePage.unlatch()
            }
        } else {
            -1L
        }
    }

    /**
     * 强制刷盘
     *
     * @param syncPoint 调用方记录的page, 与当前page不一致时不再切换page
     */
    internal fun forceSync(syncPoint: Long) {

        // A different currentPage means the recorded page was already switched and synced, so this
        // only logs.
        if (syncPoint != masterLSNContext.currentPage) {
            if (OlapLogger.isInfoEnabled) {
                OlapLogger.logger.info("forceSync,masterLSNContext.currentPage="+masterLSNContext.currentPage+", syncPoint= "+syncPoint)
            }
        } else {

            var spin: SpinWait? = null

            // The first 200 failed latch attempts busy-loop without yielding. After that, each
            // failure calls SpinWait.spinOnce.
            var iterations = 0

            while (!pages[activeIndex].tryLatch()) {
                if (spin == null) {
                    if (++iterations > 200) {
                        spin = SpinWait()
                    }
                } else {
                    spin.spinOnce()
                }
            }

            //如果锁住时, 记录的page和当前page不一致,说明sync了其他事务组, 此时重复sync就不必再做了
            try {
                if (syncPoint == masterLSNContext.currentPage) {
                    switchPage()
                }
            } finally {
                pages[activeIndex].unlatch()
            }
        }
    }

    override fun close() {
        // size is the buffer position. A page holding only its header, with size equal to
        // pageHeadSize, is not flushed on close.
        if (pages[activeIndex].size > RedoPage.pageHeadSize) {
            switchPage()
        }
    }

}

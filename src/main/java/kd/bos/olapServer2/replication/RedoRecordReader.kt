/*
 * Pulls records page by page from a redo file and yields each finished record together with the
 * page it started on. DDL records that span pages are cached per cube id and merged with each
 * later piece. Only when the piece marked end-of-DDL arrives is the merged record returned. The
 * page being read is kept across next() calls, so current is valid only after next() returns true.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.collections.IReferenceIterator

class RedoRecordReader(redoPath: String, lsnContext: SlaveLSNContext, isIncrement:Boolean = false) : IReferenceIterator<RedoRecordWithPage>,Closeable {
    private val redoFileItr = ReadedRedoFile(redoPath, lsnContext, isIncrement)
    private var currentWithPage: RedoRecordWithPage? = null
    private var startPage: RedoPageInfo? = null
    private var currentRecord: IRedoRecord? = null
    private var currentPage: ReadedRedoPage? = null

    /**
     * Holds partial DDL records by cube id, each with the page its first piece was read from.
     */
    private val cacheDDLRecords = HashMap<Int, PageRecord>()

    override val current: RedoRecordWithPage get() {
        return currentWithPage ?: throw NullPointerException("error,current is null")
    }

    override fun next(): Boolean {
        val record = nextEndRecord(this.redoFileItr)
        val hasNext = record != null
        if (hasNext) {
            require(this.startPage != null && this.currentRecord != null)
            this.currentWithPage = RedoRecordWithPage(this.startPage!!, this.currentRecord!!)
        } else {
            this.startPage = null
            this.currentRecord = null
            this.currentWithPage = null
        }

        return hasNext
    }

    private fun nextEndRecord(page: ReadedRedoPage): IRedoRecord? {
        val record = if (page.hasNext()) {
            val record = page.next()
            val dealRecord = if (record is IDDLRecord) {
                mergeDDLRecord(record, page)
            } else {
                this.startPage = RedoPageInfo(page)
                this.currentRecord = record
                record
            }
            // A partial DDL piece yields null, so reading goes on with the next record of the same
            // page.
            dealRecord ?: nextEndRecord(page)

        } else {
            null
        }

        return record
    }

    private fun nextEndRecord(redoFileItr: ReadedRedoFile): IRedoRecord? {
        if (this.currentPage==null) {
            return if (redoFileItr.hasNext()) {
                val page = redoFileItr.next()
                this.currentPage = page
                // A page with no finished record moves the reader on to the following page.
                nextEndRecord(page) ?: nextEndRecord(redoFileItr)
            } else {
                null
            }
        } else {
            val record = this.nextEndRecord(this.currentPage!!)
            if (record==null) {
                // Once the page is exhausted it is dropped, so the reader fetches the next page
                // from the file.
                this.currentPage = null
                return this.nextEndRecord(redoFileItr)

            }
            return record
        }
    }

    /**
     * True while some DDL piece is still waiting for its end piece.
     */
    val existUnCompleteDDL: Boolean
        get() = cacheDDLRecords.size > 0

    /**
     * Returns the record only when it completes a DDL. Otherwise it caches or merges the piece and
     * returns null.
     */
    private fun mergeDDLRecord(record: IDDLRecord, page: ReadedRedoPage): IDDLRecord? {
        val prePageRecord = cacheDDLRecords[record.cubeId]
        if (prePageRecord == null) {
            if (record.isEofDDL()) {
                this.startPage = RedoPageInfo(page)
                this.currentRecord = record
                return record
            } else {
                // Only nonzero cube ids are cached; a zero fails the require.
                require(record.cubeId != 0)
                cacheDDLRecords[record.cubeId] = PageRecord(RedoPageInfo(page), record)
            }
        } else {
            val mergeRecord = record.consolidate(prePageRecord.record)
            if (record.isEofDDL()) {
                require(record.cubeId != 0)
                cacheDDLRecords.remove(record.cubeId)
                // The merged record reports the page where its first piece began.
                this.startPage = prePageRecord.startPage
                this.currentRecord = mergeRecord
                return mergeRecord
            } else {
                prePageRecord.record = mergeRecord
            }
        }
        return null
    }

    override fun close() {
        redoFileItr.close()
    }

    private inner class PageRecord(val startPage: RedoPageInfo, var record: IDDLRecord)
}

/*
 * Pairs a redo record with the page it starts on and the page it ends on.
 */
package kd.bos.olapServer2.replication

class RedoRecordWithPage {
    val startPage: RedoPageInfo
    val endPageInfo: RedoPageInfo
    val record: IRedoRecord

    /**
     * Here the start page and the end page are the same object.
     */
    constructor(startPage: RedoPageInfo, record: IRedoRecord) {
        this.startPage = startPage
        this.endPageInfo = startPage
        this.record = record
    }

    constructor(startPage: RedoPageInfo, endPageInfo: RedoPageInfo, record: IRedoRecord) {
        this.startPage = startPage
        this.endPageInfo = endPageInfo
        this.record = record
    }
}

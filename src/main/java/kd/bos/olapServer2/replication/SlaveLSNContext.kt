package kd.bos.olapServer2.replication

/**
 * 记录slave的某些重要LSN
 */
class SlaveLSNContext(start: Long, end: Long) : LSNContext(end) {
    /**
     * Redo重做下一读取页的起始LSN
     */
    @Volatile
    var nextReadPage: Long = start
}

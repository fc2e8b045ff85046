/*
 * Master-side LSN context holding the current checkpoint page and the latest acknowledged LSN,
 * both volatile.
 */
package kd.bos.olapServer2.replication

class MasterLSNContext(start: Long) : LSNContext(start) {

    //checkpoint当前页
    @Volatile var currentPage: Long = start
    @Volatile var lastACKLSN = -1L //最新ack lsn

    override fun toString(): String {
        return "current=$currentPage,write=${nextWritePage},last=$lastACKLSN"
    }
}

/*
 * Hands out transaction ids from one shared atomic counter seeded from command log files.
 * createTransactionManager scans the root directory for "commands*.log" files, parses each file
 * name for its start and end range, and starts the counter at the largest end. A file whose start
 * exceeds its end is read for its last recorded id instead, and scanning stops there. Each
 * beginTransaction increments the counter, and commit or rollback move only that transaction's own
 * state out of Active. close rolls back an Active transaction, and updateVersion overwrites the
 * counter.
 */
package kd.bos.olapServer2.transactions

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.Res

class TransactionManager(lastTransactionId: Long = 0) {
    companion object {
        fun createTransactionManager(rootPath: String): TransactionManager {
            // Stays 0 when no matching files exist or listFiles returns null because the path is
            // not a readable directory.
            var lastVersion = 0L
            val root = fileSafeConstructor(rootPath)
            val files = root.listFiles()
                ?.filter { file -> file.name.startsWith("commands") && file.name.endsWith(".log") }
            if (files != null) {
                for (file in files) {
                    // The range is parsed from the name after skipping the "commands" prefix by
                    // its length.
                    val (start, end) = SeqLogSetting.getStartAndEnd(file.name, "commands".length)
                    // For example, a file with start 1 and end 100 raises lastVersion to at least
                    // 100.
                    if (start <= end) {
                        lastVersion = maxOf(lastVersion, end)
                    } else {
                        // take the last id recorded in this log and stop scanning
                        lastVersion = SeqLogSetting.getLastId(file, start - 1)
                        break
                    }
                }
            }
            return TransactionManager(lastVersion)
        }
    }

    /**
     * Sets the counter directly, so the next beginTransaction gets newVersion + 1.
     */
    fun updateVersion(newVersion: Long) {
        _lastTransactionId.set(newVersion)
    }

    /**
     * Because the counter advances when a transaction begins, this is the last id handed out,
     * whether or not that transaction committed.
     */
    val lastCommittedTransactionId: Long get() = _lastTransactionId.get()

    fun beginTransaction(): ITransaction {
        return Transaction()
    }

    private val _lastTransactionId = AtomicLong(lastTransactionId)

    private inner class Transaction: ITransaction {
        override val state: TransactionStatus get() = _state
        override val version: ITransactionVersion get() = _version

        // For example, with the counter at 100, this transaction takes id 101 and leaves the
        // counter at 101.
        private var _id = _lastTransactionId.incrementAndGet()
        private val _version = MutableTransactionVersion()
        private var _isClosed = false
        private var _state = TransactionStatus.Active

        // The closed check comes first, so a closed transaction reports that error rather than a
        // state error.
        override fun commit() {
            if (_isClosed) throw Res.getRuntimeException(Res.TransactionManagerException_1)
            if (_state != TransactionStatus.Active) {
                throw Res.getRuntimeException(Res.TransactionManagerException_2)
            }
            _state = TransactionStatus.Committed
        }

        override fun rollback() {
            if (_isClosed) throw Res.getRuntimeException(Res.TransactionManagerException_1)
            if (_state != TransactionStatus.Active) {
                throw Res.getRuntimeException(Res.TransactionManagerException_2)
            }
            _state = TransactionStatus.Aborted
        }

        // Repeated calls do nothing, and an Active transaction is aborted before the closed flag
        // is set, because rollback throws once closed.
        override fun close() {
            if (_isClosed) return
            if (_state == TransactionStatus.Active) {
                rollback()
            }
            _isClosed = true
        }

        // Reads the enclosing transaction's fields live, so isClosed reflects a later close.
        private inner class MutableTransactionVersion: ITransactionVersion {
            override val id: Long get() = _id
            override val isClosed: Boolean get() = _isClosed
        }
    }
}

/*
 * Combines a string iterator with Closeable so that a reader can be closed.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable

interface ISeqLogReader: Iterator<String>, Closeable {
}

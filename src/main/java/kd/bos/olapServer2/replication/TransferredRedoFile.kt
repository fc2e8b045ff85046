/*
 * Streams a redo file opened for reading to a socket, following the master's write point held in
 * MasterLSNContext. Each transferTo call sends from the last sent LSN up to the write point, or to
 * the end of the current 16 MB file. It then advances that point so the next call resumes where
 * this one stopped.
 */
package kd.bos.olapServer2.replication

import java.nio.channels.SocketChannel
import java.nio.file.StandardOpenOption

class TransferredRedoFile(fileLSN: Long, path: String, private val masterLSNContext: MasterLSNContext) :
        RedoFile(fileLSN, path, StandardOpenOption.READ) {

    private var nextTransferPoint: Long = fileLSN

    internal fun transferTo(socket: SocketChannel): Boolean {
        // Returns false when nothing has been written past the point already sent.
        if (masterLSNContext.nextWritePage <= nextTransferPoint) {
            return false
        }
        // Reaching the next file's LSN means this file is used up, so switchFile is called before
        // the position is computed.
        if (nextTransferPoint == nextFileLsn) {
            switchFile()
        }

        val position = LSNUtil.getLsnPositionInFile(nextTransferPoint)
        val lastWritePage = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        // within the same file send up to the write point, otherwise the rest of the 16 MB file
        val count =
                if (LSNUtil.fileLSN(lastWritePage) == LSNUtil.fileLSN(nextTransferPoint))
                    masterLSNContext.nextWritePage - nextTransferPoint
                else
                    16777216L - position

        transferToSafe(position, count,  socket)
        nextTransferPoint += count

        return true
    }

    private fun transferToSafe(position: Long, count: Long, target: SocketChannel) {
        var sendByte = 0L
        var startPos = position
        while (sendByte < count){
            // transferTo may send fewer bytes than asked, so the loop repeats from the advanced
            // position until count bytes are out.
            val oneTimeByte = fd.transferTo(startPos, count - sendByte, target)
            sendByte += oneTimeByte
            startPos += oneTimeByte
        }
    }
}

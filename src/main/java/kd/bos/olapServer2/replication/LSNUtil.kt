/*
 * Splits log sequence numbers into 16 MB redo files made of 8 KB pages. The low 24 bits are the
 * offset inside a file, and the low 13 bits are the offset inside a page. Page and file LSNs come
 * from clearing those bits. A file's name is its index written in hex.
 */
package kd.bos.olapServer2.replication

object LSNUtil {
    private const val fileShift = 24
    private const val fileSize = 1 shl fileShift // 16m

    /**
     * 获取lsn对应的页lsn
     */
    fun pageLSN(lsn: Long) = lsn and 0x1FFFL.inv()

    /**
     * 获取lsn对应的文件lsn
     */
    fun fileLSN(lsn: Long) = lsn and 0xFFFFFFL.inv()

    /**
     * 得到前一页
     */
    fun prePageLSN(lsn: Long): Long {
        val pageLSN = pageLSN(lsn)
        // The first page, LSN 0 to 8191, has no predecessor, so -1 is returned. For example, lsn
        // 20000 gives page 16384 and returns 8192.
        if (pageLSN in 0 until 8 * 1024) {
            return -1
        }
        return pageLSN - 8 * 1024
    }

    /**
     * 得到后一页
     */
    fun nextPageLSN(lsn: Long): Long = pageLSN(lsn) + 8 * 1024

    /**
     * 得到下一个日志文件lsn
     */
    fun nextFileLSN(lsn: Long): Long = fileLSN(lsn) + fileSize

    /**
     * 计算LSN对应的之前File的LSN, 数量为count
     */
    fun prevFileLSN(lsn: Long, count: Long): Long {
        // Returns -1 when fewer than count whole files come before this one. For example, lsn
        // 0x3000010 with count 2 gives 0x1000000.
        return if (fileLSN(lsn) < fileSize * count) -1
        else fileLSN(lsn) - fileSize * count
    }

    internal fun isFileLSN(lsn: Long) = (lsn and 0xFFFFFFL) == 0L

    fun isFirstPage(lsn: Long) = lsn and 0xFFE000L == 0L

    fun getPageStartPosition(lsn: Long): Long {
        // The page's start offset inside its file, taken from bits 13 to 23.
        return lsn and 0xFFE000L
    }

    /**
     * 获取lsn的偏移量
     */
    fun getLsnPositionInFile(lsn: Long) = lsn and 0xFFFFFFL

    /**
     * 获取lsn代表冗余日志文件名
     */
    fun getFileName(lsn: Long): String {
        require(isFileLSN(lsn)) { "unexpected lsn: $lsn" }
        // The file index is lsn shifted right by 24, written as uppercase hex and padded with
        // zeros to 10 digits. length starts at -2, so the first underscore comes after two digits
        // and then after every four. For example, lsn 0x1000000 becomes 00_0000_0001.redo.
        val hexValue = lsn.ushr(fileShift).toULong().toString(16).uppercase()
        val result = buildString {
            var length = -2
            for (i in 0 until 10 - hexValue.length) {
                if (length % 4 == 0) {
                    append('_')
                }
                append('0')
                ++length
            }
            for (c in hexValue) {
                if (length % 4 == 0) {
                    append('_')
                }
                append(c)
                ++length
            }
        }
        return "$result.redo"
    }

    /**
     * 根据日志文件名获得读取这个日志文件的位置
     */
    fun getLsnByFileName(fileName: String, offset: Long): Long {
        // 逆转FileName的生成逻辑
        return (fileName.replace("_", "").toLong(16) shl fileShift) + offset
    }

    /**
     * 根据文件名得到该文件对应的范围
     */
    fun getLsnRangByFileName(fileName: String): LongRange {
        // 逆转FileName的生成逻辑
        val start = fileName.replace("_", "").toLong(16) shl fileShift
        // The range includes both ends, so its last value is the first LSN of the next file.
        return start..(start + fileSize)
    }

    /**
     * 根据备份文件名中最后一个'_'之后的数字获得lsn
     */
    fun getLsnByBackupFileName(fileName: String): Long {
        // Parses everything from after the last underscore to the end of the name, so the name
        // must end in those digits.
        return fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length).toLong();
    }
}

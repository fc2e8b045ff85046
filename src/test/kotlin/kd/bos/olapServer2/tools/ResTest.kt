/*
 * Checks that two failures build their messages from the resource bundle with the offending value
 * filled in: a path containing “..” and a status byte that TransactionStatus rejects.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.transactions.TransactionStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ResTest {

    @Test
    fun errorsShowTheBundleMessageWithTheirArguments() {
        val pathError = assertThrows<RuntimeException> { Paths.get("root", "../escape") }
        assertEquals("路径不能包含“..”：../escape", pathError.message)

        val statusError = assertThrows<NotSupportedException> { TransactionStatus.byteToTranStatus(9) }
        assertEquals("不支持的事务状态：9", statusError.message)
    }
}

/*
 * Lists the redo record kinds with their one-byte codes. byteToRedoType maps a code from 1 to 5
 * back to its kind and throws a not-supported exception for any other value.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.Res

enum class RedoType(val code: Byte) {
    INSERT(1),
    UPDATE(2),
    METADATA(3),
    CubeRecover(4),
    TranStatus(5);

    companion object {
        fun byteToRedoType(value: Int): RedoType {
            return when (value) {
                1->INSERT
                2->UPDATE
                3->METADATA
                4->CubeRecover
                5->TranStatus
                else->throw Res.getNotSupportedException(Res.RedoTypeException_1, value)
            }
        }
    }
}

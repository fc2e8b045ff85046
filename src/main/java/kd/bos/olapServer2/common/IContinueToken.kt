/*
 * Lets running work ask whether it may carry on.
 */
package kd.bos.olapServer2.common

interface IContinueToken {
    fun canContinue(): Boolean
}

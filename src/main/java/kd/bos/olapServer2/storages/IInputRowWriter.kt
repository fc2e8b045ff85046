/*
 * Full row writer combining the save, calc and redo writing interfaces with key-to-row-index
 * lookup.
 */
package kd.bos.olapServer2.storages

interface IInputRowWriter
    : IInputRowWriter4Save, IInputRowWriter4Calc, IInputRowWriter4Redo, IInputRowIndexMap {
}

/**
 * 等待锁的超时时间
 */
const val WaitLockTimeout = 1800L

package kd.bos.olapServer2.storages

/**
 * 等待锁的超时时间
 */
const val WaitLockTimeout = 1800L

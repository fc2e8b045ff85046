/*
 * Tells a get-or-add caller whether a key that is not yet present may be inserted.
 */
package kd.bos.olapServer2.collections

/**
 * 获取或添加策略：键不存在时，是否允许添加
 */
interface IGetOrAddStrategy {
    fun canAdd(): Boolean
}

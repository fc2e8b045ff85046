package kd.bos.olapServer2.collections

/**
 * 添加或更新策略
 * 键不存在时由 canAdd 决定是否添加（默认允许）；
 * 键已存在时，若 supportModifiedValue 为 true，以 modifiedValue(当前值, 新值) 的结果更新，否则直接以新值更新
 */
interface IAddOrUpdateStrategy<E> : IGetOrAddStrategy {
    override fun canAdd(): Boolean = true

    val supportModifiedValue: Boolean

    fun modifiedValue(current: E, newValue: E): E
}

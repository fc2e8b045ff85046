/*
 * Combines strategies into one mask of permitted bits, starting from -1 (everything allowed) and
 * clearing each strategy's forbidPrivilege bits. For example, a strategy forbidding 16 leaves ~16,
 * so an action with code 18 (2|16) yields 2 != 18 and is rejected. The rejection message joins the
 * messages of every strategy that overlaps the action's bits. Strategies that forbid nothing are
 * never stored.
 */
package kd.bos.olapServer2.security

/**
 * @description 安全验证规则组合
 */
class AccessStrategyCollection {
    private var _accessStrategies: Array<IAccessStrategy> = arrayOf()
    private var _privilegeValue: Int = -1

    @Synchronized
    fun add(accessStrategy: IAccessStrategy) {
        if (accessStrategy.forbidPrivilege != PrivilegeType.None.code) {
            _accessStrategies = _accessStrategies.plus(accessStrategy)
            refreshAccessStrategy()
        }
    }

    @Synchronized
    fun remove(accessStrategy: IAccessStrategy) {
        val index = _accessStrategies.indexOfFirst { it === accessStrategy }
        if (index >= 0) {
            _accessStrategies = _accessStrategies.filterIndexed { i, _ -> i != index }.toTypedArray()
            refreshAccessStrategy()
        }
    }

    private fun refreshAccessStrategy() {
        val privilege = -1
        _privilegeValue = _accessStrategies.asSequence().fold(privilege) {
            privilegeValue: Int, strategy: IAccessStrategy -> privilegeValue and strategy.forbidPrivilege.inv()
        }
    }

    fun verify(action: OlapActions) {
        val actionCode = action.code
        // `and` binds tighter than `!=`, so this fails when any required bit has been cleared.
        if (_privilegeValue and actionCode != actionCode) {
            val message = _accessStrategies.filter { (it.forbidPrivilege and actionCode) != 0 }.joinToString(separator = System.lineSeparator()) { it.message }
            if (message.isNotEmpty()) {
                throw RuntimeException(message)
            }
        }
    }
}

package kd.bos.olapServer2.security

/**
 * @description 安全规则接口。收集所有规则的失败原因，若最后强制拒绝时，则标记该规则事发原因。
 */
interface IAccessStrategy {
    /**
     * 错误信息
     */
    val message:String

    /**
     * 强制拒绝的执行
     */
    val forbidPrivilege:Int
}

package kd.bos.olapServer2.selects

/**
 * 投影的字段
 */
abstract class SelectFieldProxy<T : ISelectField>
/**
 * 创建一个 Select 字段代理对象
 * @param realField 被代理的字段
 */
constructor(var realField: T) : ISelectField {
    /**
     * The name is read from the current realField, so it follows whenever realField is reassigned.
     */
    override val name: String
        get() {
            return realField.name
        }
}

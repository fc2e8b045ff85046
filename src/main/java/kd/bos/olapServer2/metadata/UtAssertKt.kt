package kd.bos.olapServer2.metadata

/**
 * 断言：条件不成立时抛出异常（与 require 一样，总是生效，不受 -ea 开关影响）
 */
internal fun utAssert(value: Boolean) {
    if (!value) throw AssertionError("Assertion failed")
}

/*
 * Base plugin: no key, always enabled unless overridden.
 */
package kd.bos.olapServer2.storages.plugins

abstract class Plugin() {
    open val key: Any? get() = null
    open val enabled: Boolean  get() = true
}

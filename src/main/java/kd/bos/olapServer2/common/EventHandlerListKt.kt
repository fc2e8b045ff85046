/*
 * Names the handler list whose sender is Any and whose arguments are EventArgs.
 */
package kd.bos.olapServer2.common

typealias EventHandlerList0 = EventHandlerList<Any, EventArgs>

/*
 * Base type for event arguments; Default serves events that carry no data.
 */
package kd.bos.olapServer2.common

open class EventArgs {
    object Default: EventArgs()
}

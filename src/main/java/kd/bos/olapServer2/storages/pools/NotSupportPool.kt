/*
 * Marker annotation that may be placed only on classes and carries no values.
 */
package kd.bos.olapServer2.storages.pools

@Target(AnnotationTarget.CLASS)
annotation class NotSupportPool

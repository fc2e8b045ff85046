/*
 * Declares an internal class that has no members or behavior.
 */
package kd.bos.olapServer2.storages.tempStorages

internal class MutableListTarget

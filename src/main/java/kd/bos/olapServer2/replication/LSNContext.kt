/*
 * The base holder for the next page to write. It is volatile so that a write made by one thread is
 * seen by others.
 */
package kd.bos.olapServer2.replication

abstract class LSNContext(@Volatile var nextWritePage: Long)

/*
 * Minimal cursor whose next call advances it and returns a Boolean.
 */
package kd.bos.olapServer2.collections

interface IIterator {
    operator fun next() : Boolean
}

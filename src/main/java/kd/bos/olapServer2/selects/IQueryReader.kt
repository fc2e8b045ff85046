/*
 * Iterates query result rows, can be closed, and exposes its selected fields.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator

import java.io.Closeable

interface IQueryReader : IIterator, Closeable {
    val selectFields: ISelectFieldCollection
}

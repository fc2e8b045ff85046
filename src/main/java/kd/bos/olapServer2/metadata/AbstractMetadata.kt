/*
 * Base for metadata objects, carrying only an integer xId.
 */
package kd.bos.olapServer2.metadata

abstract class AbstractMetadata(val xId: Int)

/*
 * Keeps dynamic-int metadata in plain mutable fields: three section start offsets, a count, and a
 * version that defaults to 0.
 */
package kd.bos.olapServer2.memoryMappedFiles

class VirtualDynamicIntMetadata(override var twoByteStart: Long,
                                override var threeByteStart: Long,
                                override var fourByteStart: Long,
                                override var count: Long,
                                override var version: Long = 0) : IDynamicIntMetadata

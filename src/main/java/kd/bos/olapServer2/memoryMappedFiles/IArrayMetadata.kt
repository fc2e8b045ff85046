/*
 * Array metadata carrying a change version and a mutable length.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IArrayMetadata : IChangeVersionMetadata {
    var length: Long
}

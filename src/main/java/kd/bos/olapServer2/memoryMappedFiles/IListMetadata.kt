/*
 * List metadata carrying a change version and a mutable element count.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IListMetadata : IChangeVersionMetadata {
    //列表元素个数
    var count : Long
}

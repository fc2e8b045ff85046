/*
 * List metadata that also records where the 2-, 3- and 4-byte ranges start.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IDynamicIntMetadata : IListMetadata {

    //2字节区间起始下标
    var twoByteStart : Long
    //3字节区间起始下标
    var threeByteStart : Long
    //4字节区间起始下标
    var fourByteStart : Long
}

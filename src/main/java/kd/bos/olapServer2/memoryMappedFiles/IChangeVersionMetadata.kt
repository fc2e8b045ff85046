/*
 * Metadata contract holding only a mutable change version number.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IChangeVersionMetadata {

    //变更版本号
    var version : Long
}

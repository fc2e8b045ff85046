package kd.bos.olapServer2.memoryMappedFiles

/* 列表元信息接口 */
interface IValidListMetadata
 {

    //列表元素开始下标
    var start : Long
    //有效元素个数
    var validCount : Long

}

/*
 * Each type is a single-bit flag combined by OR; None sets no bits and All (-1) sets every bit.
 */
package kd.bos.olapServer2.security

/**
 * @description 权限类型
 */
enum class PrivilegeType(val code:Int){
    None(0),
    Read(1),
    Write(2),
    MetadataWrite(4),
    TotalBackup(8),
    TotalRecovery(16),
    SingleCubeBackup(32),
    SingleCubeRecovery(64),
    Compute(128),
    All(-1),
}

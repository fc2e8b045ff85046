/*
 * Declares two mutable Long properties, splitCount and rowCount, for implementers to hold.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Cube文件的接口
 */
public interface ICubeMainMetadata {
    public var splitCount: Long
    public var rowCount: Long
}

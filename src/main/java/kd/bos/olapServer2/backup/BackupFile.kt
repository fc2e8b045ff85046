/*
 * Jackson base type: the JSON carries a "type" property, where "direct" selects DirectFile and
 * "smb" selects SMBBackupFile on deserialization, and the same name is written on serialization.
 */
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * 备份的目标文件或恢复的来源文件
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DirectFile::class, name = "direct"),
    JsonSubTypes.Type(value = SMBBackupFile::class, name = "smb")
)
abstract class BackupFile

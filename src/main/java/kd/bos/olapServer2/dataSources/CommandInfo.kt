/*
 * Base for the command messages exchanged as JSON. Jackson writes a "type" property holding a
 * versioned name such as "save.v2", and on reading uses that name to choose the concrete subclass,
 * so several versions of one command can coexist. Every subclass inherits a toString that renders
 * the object as that same JSON.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.io.Serializable
import kd.bos.olapServer2.tools.JsonHelper

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
/**
 * Each name must map to one subclass; by default Jackson rejects a payload whose "type" is not
 * listed here.
 */
@JsonSubTypes(
    JsonSubTypes.Type(value = SelectCommandInfoV1::class, name = "select.v1"),
    JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select.v3"),

    JsonSubTypes.Type(value = DistinctSelectCommandInfo::class, name = "distinctSelect.v1"),

    JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
    JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
    JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save.v3"),

    JsonSubTypes.Type(value = MetadataCommandInfo::class , name = "updateMetadata.v1"),
    JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(value = TimeBackupCommandInfo::class, name = "timeBackup.v1"),
    JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery.v1"),
    JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function.v1"),

    JsonSubTypes.Type(value = ExportCommandInfo::class, name = "export.v1"),
    JsonSubTypes.Type(value = ImportCommandInfo::class, name = "import.v1"),

    JsonSubTypes.Type(value = BatchCommandInfo::class, name = "batch.v1")
)
abstract class CommandInfo : Serializable {
    /**
     * Falls back to the default Object text when serialization throws, so the error does not
     * escape toString.
     */
    override fun toString(): String {
        return try {
            JsonHelper.mapper.writeValueAsString(this)
        } catch (ex : Exception) {
            super.toString()
        }
    }
}

/*
 * Lists the files in rootPath that start with the configured prefix and turns them into entries.
 * Names ending in zipSuffix become 7z archive entries, and names ending in fileSuffix become plain
 * log file entries. All other names are ignored.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.common.fileSafeConstructor

/**
 * 根目录下的顺序日志文件（普通文件与7z文件）
 */
public class SeqLogDirectoryEntry(setting: SeqLogSetting, private val fileSuffix: String, private val zipSuffix: String) : SeqLogContainerEntry<SeqLogEntry>(setting) {

    override fun getEntriesCore(): Array<SeqLogEntry> {
        val result = ArrayList<SeqLogEntry>()
        // listFiles returns null when the path cannot be listed, which leaves the result empty.
        fileSafeConstructor(setting.rootPath).listFiles()?.forEach {
            val name = it.name
            if (name.startsWith(setting.prefix)) {
                // zipSuffix is checked first, so a name that ends with both suffixes is treated as
                // an archive.
                if (name.endsWith(zipSuffix)) {
                    result.add(SeqLog7zEntry(name, setting))
                }
                else if (name.endsWith(fileSuffix)) {
                    result.add(SeqLogFileEntry(name, setting))
                }
            }
        }
        return result.toTypedArray()
    }
}

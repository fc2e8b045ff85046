/*
 * Declares a backup file type that adds nothing to BackupFile.
 */
package kd.bos.olapServer2.backup

class DirectFile : BackupFile()

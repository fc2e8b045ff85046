/*
 * Offline maintenance operations on cube directories: converting binary metadata back to a JSON
 * file, wiping stored measure values, and replaying transaction logs into a target workspace. Logs
 * can be replayed for one named cube or for every cube directory under a source path. In the bulk
 * case, totalTransactionLogRedo runs redoCore for each directory on a pool of 64 threads. Those
 * threads share one OlapWorkspace and the finishedCount progress counter. The workspace is closed
 * and the pool shut down only after every task has been awaited or one has failed.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.Flushable
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.backup.RecoveryMixTransactionLog
import kd.bos.olapServer2.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace

class CubeTool
{
	// A cube directory is replayed only if it holds a file with one of these names.
	private val redoFlagFileName = hashSetOf("commands_1_0.log", "commands_1_999.log", "commands_1_9999.logz");

	// Returns without changes when cube.metaE2 is absent. cube.json is fully written before the
	// three binary metadata files are deleted, so a failed write leaves the binary files in place.
	fun downgradeMetadata(cubePath: String) {
		val newMeasureFile = File(cubePath, "cube.metaE2");
		if (!newMeasureFile.exists()) {
			val msg = "目录 " + cubePath + " 没有 MMF 版本的元数据，无需降级！";
			println(msg);
			return;
		}

		IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
			val newMetaJson = JsonHelper.mapper.writeValueAsString(it.cubeBuilder);
			val newJsonFile = File(cubePath, "cube.json");
			newJsonFile.writeText(newMetaJson, Charsets.UTF_8);
		}

		File(cubePath, "cube.metaB2").delete();
		File(cubePath, "cube.metaE2").delete();
		File(cubePath, "cube.metaH2").delete();
	}

	// Every row of each non-empty partition is overwritten with all-null measure values. Then the
	// measure*dat files of those partitions are deleted, which happens only after the cube is
	// closed.
	fun databaseDesensitization(cubePath: String) {
		val cube = CubeWorkspace(cubePath);
		val metadata = cube.metadata;
		val measures = metadata.measures;

		val subWorkspaces = cube.partitionWorkspaces;
		val partitionKeys = ArrayList<String>();
		for (subWorkspace in subWorkspaces) {
			val rowCount = subWorkspace.rowCount;
			if (rowCount > 0L) {
				partitionKeys.add(with(BackupConstant) { subWorkspace.getPartitionKey() });
				val list = subWorkspace.dataStorage.createValuesList(rowCount);
				// One instance is reused for every row; its count equals the number of measures.
				val nullMeasureValues = NullMeasureValues(metadata.measures.count);
				for (i in 0L until list.count)
					list[i] = nullMeasureValues;
				(list as? Flushable)?.flush();
			}
		}

		cube.close();

		for (partitionKey in partitionKeys) {
			for (measure in measures) {
				val dir = fileSafeConstructor(Paths.get(cubePath, partitionKey, measure.globalID.toString()).toString());
				// A missing or unlistable measure directory is skipped.
				val files = dir.listFiles() ?: continue;
				files.filter { it.name.startsWith("measure") && it.name.endsWith("dat") }.forEach { it.delete() };
			}
		}
	}

	fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String) {
		val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath);
		// An empty backup path means a log-only rebuild with a null stream. Otherwise the backup
		// stream stays open only for the rebuild.
		if (backupFilePath.isEmpty()) {
			val recoveryTransactionLog = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, null, transactionLogPath);
			recoveryTransactionLog.rebuildCube();
		} else {
			fileInputStreamSafeConstructor(backupFilePath).use {
				val recoveryTransactionLog = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, it, transactionLogPath);
				recoveryTransactionLog.rebuildCube();
			}
		}
	}

	fun totalTransactionLogRedo(sourcePath: String, targetPath: String) {
		val executor = Executors.newFixedThreadPool(64);
		try {
			val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath);
			olapWorkspace.use {
				val cubeList = File(sourcePath).listFiles() ?: arrayOf();
				val totalCount = cubeList.size;

				val tasks = ArrayList<Future<*>>();
				for (cube in cubeList) {
					val future = executor.submit {
						redoCore(cube, olapWorkspace, totalCount, targetPath);
					};
					tasks.add(future);
				}

				// get blocks until each task finishes and rethrows a task failure wrapped in
				// ExecutionException. Tasks later in the list are then no longer awaited before
				// the workspace closes.
				for (task in tasks) {
					task.get();
				}
			}
		} finally {
			executor.shutdown();
		}
	}

	// Non-directories and directories without a flag log are skipped silently and not counted in
	// the progress.
	private fun redoCore(cube: File, olapWorkspace:OlapWorkspace, totalCount: Int, targetPath:String) {
		if (cube.isDirectory) {
			val log1 = cube.listFiles()?.firstOrNull { redoFlagFileName.contains(it.name) };
			if (log1 != null) {
				val cubeName = cube.name;
				val cubeWorkspace = olapWorkspace.tryGet(cubeName);
				if (cubeWorkspace != null) {
					val msg = Date().toString() + " cube: " + cubeName + " 已存在！" + " [完成进度 " + finishedCount.incrementAndGet() + '/' + totalCount + ']';
					println(msg);
				} else {
					var hasTotalLog = false;
					val file0 = File(Paths.get(cube.absolutePath,"commands_1_0.log").toString());
					// An empty commands_1_0.log ends processing without counting progress.
					if (file0.exists() && file0.length() == 0L) {
						return;
					}

					// Only the first entry of sequence 1 is read. A "1#" entry is JSON, and the
					// cube counts as fully logged only if that entry is a cube-create metadata
					// command. A "2#" entry makes this method create the cube itself before the
					// replay.
					SeqLogDirectoryEntry(SeqLogSetting(cube.absolutePath, "commands"),".log", ".logz").read(1L).use {
						if (it.hasNext()) {
							val item = it.next();
							if (item.startsWith("1#")) {
								val cmd = item.substring(2);
								val cmdObj = JsonHelper.mapper.readValue(cmd, CommandInfo::class.java);
								if (cmdObj is MetadataCommandInfo && cmdObj.metadataType == MetadataTypes.Cube && cmdObj.action == CommandTypes.create) {
									hasTotalLog = true;
								}
							} else if (item.startsWith("2#")) {
								val command = MetadataCommandInfo();
								command.action = CommandTypes.create;
								command.metadataType = MetadataTypes.Cube;
								command.name = cubeName;
								MetadataCommandExecutor(command, olapWorkspace, cubeName).run();
								hasTotalLog = true;
							}
						}
					}

					if (hasTotalLog) {
						val recoveryTransactionLog = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, null, cube.absolutePath);
						try {
							recoveryTransactionLog.rebuildCube();
							println(cubeName + " 等待压缩完成!");
							// Opening and closing a writer, then gc, starts compaction. Each
							// partition is then polled every 100 ms until its rows minus split
							// rows are at most 65536.
							val cubeWorkspace0 = olapWorkspace.tryGet(cubeName)!!;
							cubeWorkspace0.createWriter().use {}
							cubeWorkspace0.gc();
							for (p in cubeWorkspace0.partitionWorkspaces) {
								while (p.resourcePool.rowCount - p.resourcePool.splitCount > 65536L) { //等待未压缩的行数降到阈值以下
									Thread.sleep(100L);
								}
							}
							println(cubeName + " 压缩已完成!");
						} catch (ex: Throwable) {
							// Truncated JSON in the logs drops the partially rebuilt cube and
							// returns. The finally block still prints and counts progress, but the
							// failure is not rethrown.
							if (ex.message?.startsWith("Unexpected end-of-input") == true) {
								print("日志丢失！！！");
								val command = MetadataCommandInfo();
								command.action = CommandTypes.drop;
								command.metadataType = MetadataTypes.Cube;
								command.name = cubeName;
								MetadataCommandExecutor(command, olapWorkspace, cubeName).run();
								return;
							}
							println(Date().toString() + ' ' + cubeName + " 重做出错！")
							throw ex;
						} finally {
							println(Date().toString() + ' ' + cubeName + " 完成重做！ [完成进度 " + finishedCount.incrementAndGet() + '/' + totalCount + ']');
						}
					}
				}
			}
		}
	}

	// Measure values that report the given count and return null for every index.
	private class NullMeasureValues(override val count: Int) : IMeasureValues {
		override operator fun get(measureIndex: Int): Any? {
			return null;
		}
	}

	// Shared by all redo threads and kept per tool instance, so counts accumulate across calls on
	// the same CubeTool.
	private val finishedCount = AtomicInteger();
}

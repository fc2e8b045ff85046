/*
 * File-system helpers for creating, renaming, deleting and moving files and directory trees,
 * writing text, counting numbered files and reserving a temporary directory. Temp-name reservation
 * runs through one synchronized check-and-create, so concurrent callers of this object are
 * serialized at that step.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor

object FileTools {
    /**
     * Returns false when the file already exists or, for a directory, when mkdirs creates nothing.
     */
    fun createFile(filePath: String, isfile : Boolean): Boolean {
        val f = fileSafeConstructor(filePath)
        if(isfile){
            return f.createNewFile()
        }else{
            return f.mkdirs()
        }

    }
    fun isExist(filePath: String) =  fileSafeConstructor(filePath).exists()

    fun autoMakeDir(path : String){
        val f = fileSafeConstructor(path)
        if(!f.exists()){
            f.mkdirs()
        }
    }

    fun rename(file: File, newName: String):Boolean {
        val preName = file.name
        val targetFile : File = File(Paths.get(file.parentFile.toString(),file.name.replace(preName,newName)).toString())
        return file.renameTo(targetFile)
    }
    /**
     * Every child is attempted even after a failure, but the directory itself is deleted only when
     * all children were, so a partial failure returns false and leaves the rest of the tree in
     * place.
     */
    fun deleteDir(dir: File):Boolean {
        var allSuccess = true
        if (dir.isDirectory) {
            val children = dir.list()
            for (child in children) {
                val success = deleteDir(File(dir, child))
                if (!success) {
                    allSuccess = false
                }
            }
        }
        return if (allSuccess) dir.delete() else false
    }

    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS")

    /**
     * Tries ##tmp plus the timestamp, then the same name with 1, 2 and so on appended, until
     * createTempDir claims one; after 10000 failures it returns a UUID-based path without creating
     * it.
     */
    internal fun getTempPath(rootPath:String) :String {
        val dirName = "##tmp" + dateFormat.format(Date())
        var tmpDir = Paths.get(rootPath,dirName)
        var i = 0
        while (true) {
            if (i < 10000) {
                val result: Boolean = createTempDir(tmpDir.toString())
                if (result) {
                    return tmpDir.toString()
                }
            } else {
                val uuid = UUID.randomUUID()
                return Paths.get(rootPath, "##tmp" + uuid).toString()
            }
            i++
            tmpDir = Paths.get(rootPath,dirName+i)
        }
    }

    @Synchronized
    private fun createTempDir(tmpDir: String): Boolean {
        try {
            val file  = fileSafeConstructor(tmpDir)
            if(!file.exists()){
                file.mkdir()
                return true
            }else{
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Example: a.dat, a1.dat and a2.dat exist but a3.dat does not, giving 3; without a.dat the
     * result is 0 whatever else exists.
     */
    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        require(pre.isNotEmpty() && suffix.isNotEmpty())
        var count = 0
        var file = Paths.get(path,"$pre.$suffix").toFile()
        while (file.exists() && file.isFile){
            count++
            file = Paths.get(path,"$pre$count.$suffix").toFile()
        }
        return count
    }

    /**
     * It returns true or throws, so false is never returned.
     */
    fun writeToFile(contents:String, url:String) :Boolean{
        try {
            FileWriter(url).use {
                it.write(contents)
                it.flush()
            }
            return true
        } catch (e: IOException) {
            throw Res.getRuntimeException(Res.FileToolsException_1,e,e.message)
        }
    }

    /**
     * Files named in doNotMoveFileSet stay put at any depth, which keeps their source directories
     * non-empty, so those directories are not deleted.
     */
    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet : Set<String>, isThrowException: Boolean = false){
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !sourceDir.isDirectory))
        if(!targetDir.exists()) targetDir.mkdir()
        sourceDir.listFiles()?.forEach { file ->
            val targetFile  = fileSafeConstructor(Paths.get(targetDir.absolutePath.toString(),file.name).toString())
            if(file.isFile){
                if(!doNotMoveFileSet.contains(file.name) && !file.renameTo(targetFile) && isThrowException){
                    throw Res.getRuntimeException(Res.FileToolsException_2, file.name)
                }
            }else{
                moveDir(file, targetFile, doNotMoveFileSet, isThrowException)
            }
        }
        // Rename and delete failures throw only when isThrowException is true; otherwise they are
        // skipped silently.
        if(sourceDir.listFiles()?.isEmpty() == true && !sourceDir.delete() && isThrowException){
            throw Res.getRuntimeException(Res.FileToolsException_3, sourceDir.name)
        }
    }
}

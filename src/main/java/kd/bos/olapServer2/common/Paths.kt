/*
 * Builds a Path like java.nio.file.Paths.get, but throws first if any segment contains two
 * consecutive dots, even inside a name like "a..b".
 */
package kd.bos.olapServer2.common

import java.nio.file.Path
import kd.bos.olapServer2.tools.Res

/**
 * safe path
 */
object Paths {

    fun get(first: String, vararg more: String): Path {
        for (arg in more) {
            checkPath(arg);
        }
        val path = java.nio.file.Paths.get(checkPath(first),*more);
        return path;
    }


    internal fun checkPath(path: String): String {
        if (path.contains("..")) {
            throw Res.getRuntimeException(Res.PathsException_1, path)
        }
        return path;
    }
}

/*
 * File and stream factories that pass the path string through Paths.checkPath before creating
 * anything. A path containing ".." therefore fails before a file is opened.
 */
@file:JvmName("PathsKt")

package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 获取安全的对象输入流
 */
fun File.safeInputStream(): FileInputStream {
    // The path is checked exactly as the File holds it, without resolving it to a canonical form.
    Paths.checkPath(this.path);
    return FileInputStream(this);
}

/**
 * 获取安全的对象输出流
 */
fun File.safeOutputStream(): FileOutputStream {
    Paths.checkPath(this.path);
    return FileOutputStream(this);
}

fun fileSafeConstructor(path: String): File {
    return File(Paths.checkPath(path));
}

fun fileInputStreamSafeConstructor(path: String): FileInputStream {
    val file = fileSafeConstructor(path);
    return FileInputStream(file);
}

fun fileOutputStreamSafeConstructor(path: String): FileOutputStream {
    val file = fileSafeConstructor(path);
    return FileOutputStream(file);
}

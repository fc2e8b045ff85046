/*
 * Represents a two-part major.minor version that orders, hashes and compares equal by those two
 * numbers alone, while keeping any text it was parsed from for display. createVersion turns text
 * into a Version. The companion resolves currentVersion once, first from the package's
 * implementation version and otherwise from a version.gradle file near the working directory, and
 * yields null if either path throws. max picks the larger of two nullable versions.
 */
package kd.bos.olapServer2.common

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.regex.Matcher
import java.util.regex.Pattern

import kd.bos.olapServer2.tools.Res

class Version : Comparable<Version> {
    constructor(majorVersion: Int, minorVersion: Int) {
        this.majorVersion = majorVersion
        this.minorVersion = minorVersion
        _stringValue = null
    }

    /**
     * Used by createVersion so that toString returns the original text, e.g. "3.2.1" rather than
     * "3.2".
     */
    private constructor(majorVersion: Int, minorVersion: Int, stringValue: String) {
        this.majorVersion = majorVersion
        this.minorVersion = minorVersion
        _stringValue = stringValue
    }

    val majorVersion: Int
    val minorVersion: Int
    private val _stringValue: String?

    override fun compareTo(other: Version): Int {
        return if (this.majorVersion > other.majorVersion) 1
        else if (this.majorVersion < other.majorVersion) -1
        else if (this.minorVersion > other.minorVersion) 1
        else if (this.minorVersion < other.minorVersion) -1
        else 0
    }

    /**
     * Xor of the two parts stays consistent with equals, which ignores the stored text, so "1.2"
     * and "1.2.7" are equal and hash alike.
     */
    override fun hashCode(): Int {
        return this.majorVersion xor this.minorVersion
    }

    override fun equals(other: Any?): Boolean {
        return other is Version && this.compareTo(other) == 0
    }

    override fun toString(): String {
        return this.stringValue
    }

    val stringValue: String
        get() {
            return _stringValue ?: "${majorVersion}.${minorVersion}"
        }

    val isEmpty: Boolean
        get() {
            return majorVersion == 0 && minorVersion == 0
        }

    companion object {
        /**
         * Evaluated once when the companion is initialised; later changes to the jar or file are
         * not seen.
         */
        val currentVersion: Version? = getCurVersion()

        /**
         * Reads digits up to the first '.' as major, then digits up to the next '.' as minor, and
         * ignores the rest; "12.5.7" gives 12 and 5, while any other character, such as a letter,
         * throws.
         */
        fun createVersion(value: String): Version {
            var majorVersion = 0
            var minorVersion = 0
            var i = 0
            var c = 0.toChar()
            val vLen = value.length
            while (i < vLen) {
                c = value[i++]
                if ('0' <= c && c <= '9') majorVersion = majorVersion * 10 + (c - '0')
                else if (c == '.') break
                else throw Res.getNotSupportedException(Res.VersionException_1, value)
            }
            while (i < vLen) {
                c = value[i++]
                if ('0' <= c && c <= '9') minorVersion = minorVersion * 10 + (c - '0')
                else if (c == '.') break
                else throw Res.getNotSupportedException(Res.VersionException_1, value)
            }
            return Version(majorVersion, minorVersion, value)
        }

        private fun getCurVersion(): Version? {
            val versionFromJar = Version::class.java.`package`.implementationVersion
            return try {
                if (versionFromJar != null)
                    createVersion(versionFromJar)
                else
                    getVersionFromFile()
            } catch (ex: Exception) {
                null
            }
        }

        private fun getVersionFromFile(): Version? {
            val property: String = System.getProperty("user.dir", "")
            val path = fileSafeConstructor(property)

            // When the working directory is named "out", the file is looked up two levels above
            // it; otherwise it is looked up in the parent directory.
            val configDirPath = if (path.getName() == "out")
                path.getParentFile().getParentFile().getPath()!!
            else
                path.getParentFile().getPath()!!

            val configFile = Paths.get(configDirPath, "version.gradle").toFile()
            if (configFile.exists() && configFile.isFile) {
                val pt = Pattern.compile("version *= *\"*\"") // 拾取现在版本数据
                BufferedReader(FileReader(configFile)).use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        val mt: Matcher = pt.matcher(line)
                        if (mt.find()) {
                            // Takes the text between the first quote after the match start and the
                            // next quote, so version = "3.2" yields "3.2"; only the first matching
                            // line is used.
                            val start = line.indexOf("\"", mt.start()) + 1
                            val end = line.indexOf("\"", start)
                            val versionStr = line.substring(start, end)
                            return createVersion(versionStr)
                        }
                        line = reader.readLine()
                    }
                }
            }
            return null
        }

        /**
         * Null counts as lower than any version; on a tie b is returned.
         */
        fun max(a: Version?, b: Version?): Version? {
            return when {
                a == null -> b
                b == null -> a
                a.compareTo(b) > 0 -> a
                else -> b
            }
        }
    }
}

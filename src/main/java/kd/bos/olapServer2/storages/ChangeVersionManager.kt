/*
 * Holds a version counter starting at the given value (default 0); updateChangeVersion increments
 * it and returns the new value.
 */
package kd.bos.olapServer2.storages

class ChangeVersionManager @JvmOverloads constructor(changeVersion: Long = 0) {

    private var _changeVersion: Long = changeVersion

    val changeVersion: Long
        get() = this._changeVersion

    fun updateChangeVersion(): Long {
        this._changeVersion++
        return this._changeVersion
    }
}

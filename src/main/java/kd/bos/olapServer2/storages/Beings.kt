/*
 * Records the creation time and the last active time in whole seconds of System.nanoTime, and
 * reports the seconds elapsed since each; active resets the second.
 */
package kd.bos.olapServer2.storages

class Beings {
    private fun currentTime(): Long {
        return System.nanoTime() / 1000000000
    }

    private val _initTime: Long = currentTime()

    private var _lastActiveTime: Long = _initTime

    val initTime: Long
        get() = _initTime

    val initInterval: Long
        get() = currentTime() - _initTime

    val lastActiveInterval: Long
        get() = currentTime() - _lastActiveTime

    fun active() {
        _lastActiveTime = currentTime()
    }
}

/*
 * Caches mapFunc results by number, with numbers below 256 in a fixed array and larger ones in a
 * HashMap, so each number is mapped from the string given at its first lookup.
 */
package kd.bos.olapServer2.collections

import java.util.HashMap

import kd.bos.olapServer2.tools.Res

class NumberToElementMap<E> {
    private val mapFunc: (String) -> E;
    private val switchSize: Int;
    private val arrayCache: Array<Any?>;
    private val mapCache: MutableMap<Int, E>;

    constructor(mapFunc: (String) -> E) {
        this.switchSize = 256
        this.arrayCache = Array<Any?>(switchSize) { null }
        this.mapCache = HashMap()
        this.mapFunc = mapFunc
    }

    fun map(number: Int, str: String): E {
        // Once a number is cached, str is ignored, so a later call with a different string still
        // gets the first result.
        return if (number < this.switchSize) (arrayCache[number] ?: (mapFunc(str).also { arrayCache[number] = it })) as E
        else mapCache.getOrPut(number) { mapFunc(str) }
    }

    fun map(number: Int): E {
        return ((if (number < this.switchSize) arrayCache[number] else mapCache[number])
            ?: throw Res.getRuntimeException(Res.NumberToElementMapException_1, number)) as E
    }

    fun map(str: String): E {
        return mapFunc(str)
    }
}

/*
 * Delivers items to customer in id order, holding early arrivals in a window of maxSize slots
 * where slot i stands for id nextId+1+i. An id below nextId is passed on at once. The expected id
 * is passed on and then releases any run of held items. An id past the window makes the code stop
 * waiting for the missing id.
 */
package kd.bos.olapServer2.backup.sequenceLog

class FaultToleranceCustomer<T>(
    maxSize: Int, private var nextId: Long,
    private val customer: (Long, T) -> Unit) {
    private val _candidateArray: Array<Pair<Long, T>?> = arrayOfNulls<Pair<Long, T>>(maxSize)
    private var realCount = 0
    fun deal(id: Long, elem: T) {
        when {
            id < nextId -> customer(id, elem)
            nextId == id -> {
                customer(id, elem)
                if (realCount > 0) {
                    customCandidateQueue()
                } else {
                    ++nextId
                }
            }
            else -> {
                var index = id - nextId - 1
                if (index < _candidateArray.size) {
                    _candidateArray[index.toInt()] = Pair(id, elem)
                    ++realCount
                } else {
                    // Gives up on the missing nextId. With maxSize 3, nextId 10 and id 15, nextId
                    // moves to 11, which is still too far, so the last branch below delivers 15
                    // and sets nextId to 16.
                    customCandidateQueue()
                    if (id == nextId) {
                        customer(id, elem)
                        ++nextId
                    } else {
                        index = id - nextId - 1
                        if (index < _candidateArray.size) {
                            _candidateArray[index.toInt()] = Pair(id, elem)
                            ++realCount
                        } else { // gap too large for the candidate window
                            this.flush()
                            customer(id, elem)
                            nextId = id + 1
                        }
                    }
                }
            }
        }
    }

    fun flush() {
        var lastIndex = 0
        for (i in _candidateArray.indices) {
            val pair = _candidateArray[i]
            if (pair != null) {
                customer(pair.first, pair.second)
                _candidateArray[i] = null
                lastIndex = i
            }
        }
        nextId += (lastIndex + 1).toLong()
        realCount = 0
    }

    private fun customCandidateQueue() {
        var i = 0
        // Counts the id just delivered or skipped; each drained slot then adds one more.
        ++nextId
        while (i < _candidateArray.size) {
            val pair = _candidateArray[i] ?: break
            customer(pair.first, pair.second)
            _candidateArray[i] = null
            ++nextId
            --realCount
            ++i
        }
        // Steps past the empty slot, whose id is now nextId, so slot i+1 becomes slot 0.
        ++i
        // Shift the remaining candidates to the front of the window
        if (realCount > 0 && i < _candidateArray.size) {
            run {
                var j = 0
                val length = _candidateArray.size
                while (i < length) {
                    _candidateArray[j++] = _candidateArray[i]
                    _candidateArray[i++] = null
                }
            }
        }
    }
}

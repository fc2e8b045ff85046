/*
 * Enumerates every combination of integer values across the positions of a shared result array,
 * writing each combination into that array in place. Set calls either fix a position to one value
 * or attach a step to it: an inclusive range in either direction, a value list, or values mapped
 * from another position's current value. build collects the non-null steps into an iterator that
 * advances the rightmost step first and carries into the steps on its left when one wraps.
 * sequenceCount gives the number of combinations that iterator yields.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger
import kd.bos.olapServer2.collections.IIterator

class IntArraySequenceBuilder(val resultArray: IntArray) {

    /**
     * One slot per position; null marks a fixed position, which build and sequenceCount skip.
     */
    private val _stepItems = arrayOfNulls<MemberStep>(resultArray.size)

    fun setFixedValue(index: Int, value: Int): IntArraySequenceBuilder {
        _stepItems[index] = null
        resultArray[index] = value
        return this
    }

    /**
     * Both ends are inclusive and the argument order sets the direction: (5, 3) yields 5, 4, 3,
     * and equal ends become a fixed value.
     */
    fun setRangeValue(index: Int, start: Int, end: Int): IntArraySequenceBuilder {
        if (end == start) {
            setFixedValue(index, start)
        } else if (start > end) {
            _stepItems[index] = BackwardRangeStep(resultArray, index, start, end)
        } else {
            _stepItems[index] = ForwardRangeStep(resultArray, index, start, end)
        }

        return this
    }

    fun setArrayValue(index: Int, values: IntArray): IntArraySequenceBuilder {
        if (values.size == 1) {
            setFixedValue(index, values[0])
        } else {
            require(values.isNotEmpty())
            _stepItems[index] = ArrayStep(resultArray, index, values)
        }

        return this
    }

    /**
     * Wraps whatever step is now in the fromIndex slot, or null for a fixed position, so fromIndex
     * must be set first; MapStep's init reads resultArray[fromIndex] at once.
     */
    fun setMapValue(fromIndex: Int, targetIndex: Int, mapCount: Int, mapFunc: (Int, IntArray) -> Unit): IntArraySequenceBuilder {
        _stepItems[fromIndex] = MapStep(resultArray, _stepItems[fromIndex], fromIndex, targetIndex, mapCount, mapFunc)
        return this
    }

    /**
     * Makes slot 0 the fastest-moving step; each step still writes its own position, but later set
     * calls address slots, and slot i now holds the step of position size-1-i.
     */
    fun reverse(): IntArraySequenceBuilder {

        _stepItems.reverse()
        return this
    }

    fun build(): IIterator {
        require(resultArray.isNotEmpty())

        val stepItems = _stepItems.filterNotNull().toTypedArray()

        return IntArraySequence(stepItems)
    }

    /**
     * Product of the step capacities, kept in BigInteger so large products cannot overflow: steps
     * of sizes 2 and 3 give 6, and no steps give 1, matching the single pass the iterator makes.
     */
    val sequenceCount: BigInteger
        get() {
            var sum = BigInteger.ONE

            for (it in _stepItems) {
                if (it != null) {
                    sum = sum.multiply(BigInteger.valueOf(it.capacity.toLong()))
                }
            }

            return sum
        }

    private class IntArraySequence(private val stepItems: Array<MemberStep>) : IIterator {

        private var _states = 0

        private val rangeSize: Int

        init {
            _states = 0
            rangeSize = stepItems.size - 1
        }

        override operator fun next(): Boolean {
            when (_states) {
                -1 -> return false
                // The first call yields the initial values that the step constructors already
                // wrote into resultArray.
                0 -> {
                    _states = if (rangeSize < 0) {
                        -1//没有匹配的维度，直接结束
                    } else {
                        1
                    }
                    return true
                }
                else -> {
                    //right most item move first ('a','b'),('1','2')=> 'a,'1','a','2','b','1','b','2'
                    //left most item in array is Index 0  (0,1),(0,1),(0,1)=> 000 => 001 => 010 => 011 => 100...

                    if (!stepItems[rangeSize].next()) {
                        return true
                    }

                    // A step whose next() returns true has wrapped to its first value and carries
                    // into the step on its left.
                    for (i in rangeSize - 1 downTo 0) {
                        if (!stepItems[i].next()) {
                            return true
                        }
                    }
                }
            }
            // Reached only when every step wrapped, so resultArray holds the first combination
            // again.
            _states = -1
            return false
        }
    }

    private abstract class MemberStep(private val resultArray: IntArray, private val resultIndex: Int) {
        protected fun setResult(value: Int) {
            resultArray[resultIndex] = value
        }

        abstract val capacity: Int

        /**
         * Returns true when the step wrapped back to its first value, false when it only advanced.
         */
        abstract operator fun next(): Boolean
    }

    private class ForwardRangeStep : MemberStep {
        private val start: Int
        private val end: Int

        private var _currentValue: Int = 0
        private val calcEnd: Int      //可以相等.

        constructor(resultArray: IntArray, resultIndex: Int, start: Int, end: Int) : super(resultArray, resultIndex) {
            if (start > end) {
                throw IllegalArgumentException()
            }

            this.start = start
            this.end = end

            setResult(start)
            _currentValue = start

            calcEnd = end - 1
        }

        override val capacity: Int
            get() {
                return end - start + 1
            }

        /**
         * With start 2 and end 4, calcEnd is 3: values go 2, 3, 4, then the next call resets to 2
         * and returns true.
         */
        override fun next(): Boolean {
            if (_currentValue > calcEnd) {
                _currentValue = start
                setResult(start)
                return true
            }

            _currentValue++
            setResult(_currentValue)
            return false
        }
    }

    private class BackwardRangeStep(resultArray: IntArray, resultIndex: Int, start: Int, end: Int) : MemberStep(resultArray, resultIndex) {
        private val start: Int
        private val end: Int

        private var _currentValue: Int = 0
        private val calcEnd: Int     //严格小于，因为相等时未准备好值.

        init {
            if (start < end) {
                throw IllegalArgumentException()
            }

            this.start = start
            this.end = end

            setResult(start)
            _currentValue = start

            calcEnd = end + 1
        }

        override val capacity: Int
            get() {
                return start - end + 1
            }

        /**
         * With start 5 and end 3, calcEnd is 4, so values go 5, 4, 3 before the reset.
         */
        override fun next(): Boolean {
            if (_currentValue < calcEnd) {
                _currentValue = start
                setResult(_currentValue)
                return true
            }

            _currentValue--
            setResult(_currentValue)
            return false
        }
    }

    private class ArrayStep(resultArray: IntArray, resultIndex: Int, private val values: IntArray) : MemberStep(resultArray, resultIndex) {
        private var _currentIndex = 0
        private val calcEnd: Int

        init {
            if (values.isEmpty()) {
                throw IllegalArgumentException()
            }

            setResult(values[0])
            calcEnd = values.size - 1
        }

        override val capacity: Int
            get() {
                return values.size
            }

        /**
         * For values [7, 9, 11], calcEnd is 2: the index goes 0, 1, 2, then resets to 0.
         */
        override fun next(): Boolean {
            if (_currentIndex >= calcEnd) {
                _currentIndex = 0
                setResult(values[0])
                return true
            }

            _currentIndex++
            setResult(values[_currentIndex])
            return false
        }
    }

    /**
     * Sits in the fromIndex slot in place of its source step and writes to targetIndex, cycling
     * through the mapCount values mapFunc derives from resultArray[fromIndex], so the mapped
     * position moves faster than its source.
     */
    private class MapStep(private val resultArray: IntArray, private val _sourceStepItem: MemberStep?, private val fromIndex: Int, targetIndex: Int, private val mapCount: Int, private val mapFunc: (Int, IntArray) -> Unit) : MemberStep(resultArray, targetIndex) {
        private val values = IntArray(mapCount)
        private var _currentMapIndex = 0
        private val mapEnd: Int

        init {

            // values is refilled in place and all mapCount slots are read, so mapCount must be at
            // least 1.
            mapFunc(resultArray[fromIndex], values)

            setResult(values[0])

            mapEnd = mapCount - 1
        }

        override val capacity: Int
            get() {
                return if (_sourceStepItem == null) {
                    mapCount
                } else {
                    _sourceStepItem.capacity * mapCount
                }
            }

        override fun next(): Boolean {
            if (_currentMapIndex < mapEnd) {
                _currentMapIndex++
                setResult(values[_currentMapIndex])
                return false
            }
            // Once the mapped values run out, the source advances first so mapFunc sees its new
            // value; a wrap is reported only when the source wraps too or there is no source.
            if (_sourceStepItem != null && !_sourceStepItem.next()) {
                _currentMapIndex = 0
                mapFunc(resultArray[fromIndex], values)
                setResult(values[0])
                return false
            }
            _currentMapIndex = 0
            mapFunc(resultArray[fromIndex], values)
            setResult(values[0])
            return true
        }
    }
}

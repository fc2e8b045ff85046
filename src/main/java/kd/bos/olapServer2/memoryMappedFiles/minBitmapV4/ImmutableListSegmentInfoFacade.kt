/*
 * Turns segment indexes into filled MinSegmentInfoEntry objects, either by direct lookup or by
 * walking records in ascending order from a start index. Every lookup goes through the list's
 * getRealIndex, so all callers share its cached search state.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Closeable

class ImmutableListSegmentInfoFacade(private val list: IImmutableListSegmentInfo) : Closeable {

    fun fillSegmentEntry(segmentIndex:Long ,entry:MinSegmentInfoEntry ) {
        val innerIndex = list.getRealIndex(segmentIndex)
        if (innerIndex >= 0) {
            entry.fillFrom(segmentIndex, list.getSegmentInfo(innerIndex))
        } else {
            entry.fillToEmpty()
        }
    }


    fun getValidSegmentEntries(start: Long) : MinBitmapSegmentEntryIterator {
        require(start >= 0);

        var innerIndex = list.getRealIndex(start)
        if(innerIndex<0){
            // Steps back one position so the first next() lands on the first record whose segment
            // index is at least start. With keys [2,5,9] and start 6, the lookup gives -3, this
            // yields 1, and next() returns key 9.
            innerIndex=-innerIndex - 2
        }else{
            innerIndex--
        }

        return MinBitmapSegmentEntryIterator(innerIndex);
    }


    val validCount :Long
        get() = list.count

    inner class MinBitmapSegmentEntryIterator (private var _innerIndex:Long)  {
        /**
         * The entry is refilled in place on every next() call, so callers must copy any values
         * they want to keep.
         */
        private val _entry =  MinSegmentInfoEntry();

        operator fun next():Boolean {
            _innerIndex ++
            if (_innerIndex >= 0 && _innerIndex < list.count){

                val segmentIndex = list.getSegmentIndex(_innerIndex)
                val segmentInfo = list.getSegmentInfo(_innerIndex)
                _entry.fillFrom(segmentIndex, segmentInfo);
                return true
            } else{
                _entry.fillToEmpty();
                return false
            }
        }

        val entry :MinSegmentInfoEntry
        get() = _entry
    }

    override fun close() {
        if(list is Closeable){
            list.close()
        }
    }
}

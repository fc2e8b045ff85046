/*
 * Answers, for a bitmap stored in 256-position segments, whether a position is empty and how long
 * the run of empty or valid positions starting there is. Each segment's info entry gives a front
 * gap (frontEmptyCount) followed by validCount valid positions. Everything after those positions,
 * and every segment without an entry, counts as empty. isEmptyValue looks up one entry, while the
 * two run-length methods walk the entries the facade yields from the starting segment onward.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IIndexScanner

class MinIndexScanner(private val _indexes: ImmutableListSegmentInfoFacade) : IIndexScanner {
    companion object {
        const val segmentLength = 256
    }

    /**
     * Scratch entry refilled by every isEmptyValue call, so one scanner instance holds only the
     * latest lookup.
     */
    private val _tempSegmentEntry = MinSegmentInfoEntry()

    override fun isEmptyValue(index: Long): Boolean {
        val segmentIndex = index / segmentLength
        _indexes.fillSegmentEntry(segmentIndex, _tempSegmentEntry)
        // Offset within the segment minus the front gap; e.g. index 600 is segment 2, offset 88,
        // and with frontEmptyCount 80 and validCount 10 real is 8, so the value is not empty.
        val real = index % segmentLength - _tempSegmentEntry.frontEmptyCount
        return real < 0 || real >= _tempSegmentEntry.validCount
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        val  segmentIndex = index / segmentLength
        val frontEmpty = index % segmentLength
        val entries = _indexes.getValidSegmentEntries(segmentIndex)
        if (entries.next()) {
            val entry = entries.entry
            if (entry.segmentIndex == segmentIndex) {
                // A positive len means the index sits in the front gap and len empty positions
                // remain before valid data.
                val len = entry.frontEmptyCount - frontEmpty
                if (len > 0) {
                    return len
                }
                // validCount + len > 0 means the offset is below frontEmptyCount + validCount, so
                // the index itself holds a value.
                if (entry.validCount + len > 0) {
                    return 0
                }

                //当前segment不是最后一个下有效的segment
                var count = segmentLength - frontEmpty
                return if (entries.next()) {
                    val entry2 = entries.entry
                    val endSegmentIndex = entry2.segmentIndex
                    require(endSegmentIndex > segmentIndex)
                    // Rest of this segment, whole segments between, then the next entry's front
                    // gap; e.g. index 600 with the next entry in segment 5 and a front gap of 10
                    // gives 168 + 512 + 10 = 690, reaching index 1290.
                    count += (endSegmentIndex - segmentIndex - 1) * segmentLength
                    count + entry2.frontEmptyCount
                } else {
                    //当前segment是最后一个下有效的segment
                    count +this.getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
                }
            }
            //检查所在segment没有有效数据
            var count = segmentLength - frontEmpty
            val endSegmentIndex = entry.segmentIndex
            count += (endSegmentIndex - segmentIndex - 1) * segmentLength
            return count + entry.frontEmptyCount
        }

        //当前没有找到有效的segment(所在的segment也下有效的segment)
        val count = segmentLength - frontEmpty
        return count + this.getToLastEmptyCount(segmentIndex +1, index + maxEmptyCount)
    }

    private fun getToLastEmptyCount(startSegmentIndex: Long, count: Long): Long {
        // Equals count - startSegmentIndex * 256, so added to the remainder of the current segment
        // the total is exactly maxEmptyCount; e.g. index 600 and maxEmptyCount 1000 give 168 +
        // 832.
        return (count / segmentLength - startSegmentIndex) * segmentLength +  count % segmentLength
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        var segmentIndex = index / segmentLength
        var toIndex = index % segmentLength
        val entries = _indexes.getValidSegmentEntries(segmentIndex)
        var count = 0L
        // Holds the segment index of the previous entry, so each entry must be the next
        // consecutive segment or the run ends.
        var emptyCount = segmentIndex - 1

        while (entries.next()) {
            val entry = entries.entry
            if (entry.segmentIndex != emptyCount + 1) {
                //不是有效的segment
                return count
            }

            val vf = entry.validCount + entry.frontEmptyCount //有效索引结束位置
            if (toIndex < entry.frontEmptyCount || toIndex >= vf) {
                return count
            }

            // Adds the valid positions from toIndex to the end of the valid range; the run
            // continues only while a segment is valid up to its last position.
            count += vf - toIndex
            if (vf < segmentLength) {
                return count
            }

            if (count >= minValidCount) {
                // Capped at minValidCount; e.g. index 300 in a fully valid segment 1 adds 212,
                // which a minValidCount of 100 turns into 100.
                return minValidCount
            }

            emptyCount = entry.segmentIndex
            // Later segments are counted from position 0, so they extend the run only if their
            // front gap is zero.
            toIndex = 0
        }

        return count
    }
}

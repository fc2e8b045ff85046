/*
 * Keeps a fixed-length bit set inside an IByteBuffer. The bits are packed into consecutive long
 * words starting at byteOffset, and the bit count is an Int at countOffset. Every call reads that
 * count again, so whatever writes that slot sets the set's size. Range set and clear go word by
 * word, using masks for the two edge words. nextSetBit and nextClearBit scan whole words and feed
 * tryGetContinuousSetBit, which finds the first run of set bits that is at least a given length;
 * or merges another bit set into this one.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ByteBufferBitSet(private val buffer: IByteBuffer, private val byteOffset: Long, private val countOffset: Long){

    /**
     * Word i sits at byteOffset + 8*i. The index is widened to Long before the multiply, so large
     * word indexes do not overflow Int.
     */
    private fun getWord(index: Int)= buffer.getLong(byteOffset + index * 8L)
    private fun setWord(index: Int, value:Long){
        buffer.putLong(byteOffset + index * 8L, value)
    }

    /**
     * Not cached: every access reads the Int at countOffset.
     */
    val count get() = buffer.getInt(countOffset)

    fun set(bitIndex: Int){
        val count = count
        // Bit indexes below zero or at or past count are rejected.
        require(bitIndex in 0 until count)
        val index = wordIndex(bitIndex)
        // Long shl uses only the low 6 bits of its shift count, so bitIndex 70 lands in word 1 at
        // bit 6.
        setWord(index, getWord(index) or (1L shl bitIndex))
    }

    fun set(fromIndex: Int, bitCount: Int){
        val count = count
        require(bitCount > 0)
        // A range must be non-empty and must end at or before count.
        require(fromIndex + bitCount <= count){ "$fromIndex + $bitCount > $count"}
        val toIndex = fromIndex + bitCount
        val startWordIndex = wordIndex(fromIndex)
        // The end word comes from the last bit in the range, toIndex - 1, so a range that ends
        // exactly on a word boundary does not touch the next word.
        val endWordIndex = wordIndex(toIndex - 1)

        /*
         * Mask for the first word: ones from fromIndex upward.
         */
        val firstWordMask = WORD_MASK shl fromIndex
        /*
         * Mask for the last word: ones below toIndex.
         */
        val lastWordMask = WORD_MASK ushr -toIndex
        // Worked masks: fromIndex 3 and bitCount 67 give toIndex 70. firstWordMask holds bits
        // 3..63 of word 0. The shift by -70 is taken mod 64 as 58, which leaves bits 0..5 of word
        // 1, that is, bits 64..69. When both ends share one word, the two masks are ANDed.
        if (startWordIndex == endWordIndex){
            setWord(startWordIndex, getWord(startWordIndex) or (firstWordMask and lastWordMask))
        }else{
            setWord(startWordIndex, getWord(startWordIndex) or firstWordMask)
            // Words strictly between the two ends lie fully inside the range, so they are
            // overwritten without being read.
            for (i in startWordIndex + 1 until endWordIndex) {
                setWord(i, WORD_MASK)
            }
            setWord(endWordIndex, getWord(endWordIndex) or lastWordMask)
        }
    }

    fun clear(fromIndex: Int, bitCount: Int){
        val count = count
        require(bitCount > 0)
        require(fromIndex + bitCount <= count){ "$fromIndex + $bitCount > $count"}
        val toIndex = fromIndex + bitCount
        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)

        /*
         * Mask for the first word: ones from fromIndex upward.
         */
        val firstWordMask = WORD_MASK shl fromIndex
        /*
         * Mask for the last word: ones below toIndex.
         */
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex){
            // These are the same masks as in set, inverted, so only bits inside the range are
            // zeroed and the neighbouring bits survive.
            setWord(startWordIndex, getWord(startWordIndex) and (firstWordMask and lastWordMask).inv())
        }else{
            setWord(startWordIndex, getWord(startWordIndex) and firstWordMask.inv())
            for (i in startWordIndex + 1 until endWordIndex) {
                setWord(i, 0L)
            }
            setWord(endWordIndex, getWord(endWordIndex) and lastWordMask.inv())
        }
    }

    fun clear(){
        val count = count
        // A nonzero count uses count / 64 + 1 words, so count 100 clears words 1 and 0. Count 0
        // writes nothing.
        val wordsInUse = if (count == 0) 0 else count / 64 + 1
        for (u in wordsInUse downTo 1){
            setWord(u - 1, 0L)
        }
    }

    fun nextSetBit(fromIndex: Int): Int{
        val count = count
        require(fromIndex >= 0){ "nextFreePage($fromIndex)"}
        var u = wordIndex(fromIndex)
        val wordsInUse = if (count == 0) 0 else count / 64 + 1
        // A start word beyond the words in use returns -1 without reading the buffer.
        if (u >= wordsInUse) return -1

        // Masking with WORD_MASK shl fromIndex drops the bits below fromIndex in the first word
        // only; later words are taken whole. For fromIndex 5 and word 0 = 0b100001, only bit 5
        // survives, so 5 is returned.
        var word = getWord(u) and (WORD_MASK shl fromIndex)
        while (word == 0L)
        {
            u += 1
            if (u == wordsInUse) return -1
            word = getWord(u)
        }
        // The result is the word's first bit index plus the position of its lowest set bit.
        return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)
    }

    fun nextClearBit(fromIndex: Int): Int{
        val count = count
        require(fromIndex >= 0){ "nextFreePage($fromIndex)"}
        var u = wordIndex(fromIndex)
        val wordsInUse = if (count == 0) 0 else count / 64 + 1
        if (u >= wordsInUse) return -1

        // Inverting turns clear bits into set ones, so the scan then matches nextSetBit.
        var word = getWord(u).inv() and (WORD_MASK shl fromIndex)
        while (word == 0L)
        {
            u += 1
            if (u == wordsInUse) return -1
            word = getWord(u).inv()
        }
        return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)
    }

    /**
     * Walks runs of set bits, where each run starts at a set bit and ends at the next clear bit.
     * Example: bits 3..5 and 8..12 are set and freePageCount is 4. The first run gives 6 - 3 = 3,
     * which is too short, so the scan resumes at 8; 13 - 8 = 5, so 8 is returned.
     */
    fun tryGetContinuousSetBit(freePageCount: Int): Int {
        var start = nextSetBit(0)
        while (start >= 0){
            val end = nextClearBit(start)
            if (end - start >= freePageCount){
                return start
            }
            start = nextSetBit(end)
        }
        return -1
    }

    fun or(other: ByteBufferBitSet){
        // The class does not override equals, so this is an identity check; ORing a set with
        // itself would change nothing.
        if (this == other)
            return
        val count = count
        val wordsInUse = if (count == 0) 0 else count / 64 + 1
        // The word range comes from this set's count, and other is read over the same words.
        for (i in 0 until wordsInUse){
            val otherWord = other.getWord(i)
            // Zero words from other would change nothing, so their write is skipped.
            if (otherWord != 0L)
                setWord(i, getWord(i) or otherWord)
        }
    }

    companion object {

        /**
         * Given a bit index, return word index containing it.
         */
        private fun wordIndex(bitIndex: Int): Int {
            // Shifting right by 6 divides by 64, so bit 130 is in word 2.
            return bitIndex shr ADDRESS_BITS_PER_WORD
        }

        /*
         * Bits are packed into words; a word is a long of 64 bits,
         * requiring 6 address bits.
         */
        @Deprecated("")
        private const val ADDRESS_BITS_PER_WORD = 6

        /**
         * 64 bits per word; it turns a word index back into the index of that word's first bit.
         */
        @Deprecated("")
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD

        /* Used to shift left or right for a partial word mask */
        @Deprecated("")
        private const val WORD_MASK = -0x1L
    }
}

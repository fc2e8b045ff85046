/*
 * Maps a cell's keys on a run of consecutive partition dimensions to a single partition number,
 * and lists every partition with its members. The base constructor rejects an empty dimension
 * array. Each subclass's initialisation then calls createDimGroupBasePosArray, which checks that
 * the dimensions are consecutive and that their combination count is under the limit, and returns
 * per-dimension weights. getPartitionPosition combines the keys as a mixed-radix number: weights
 * are fixed fields for one, two or three dimensions, and a loop handles more. create picks the
 * subclass by dimension count.
 */
package kd.bos.olapServer2.metadata

import java.math.BigInteger

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.tools.Res

abstract class PartitionMetadata(xId: Int, private val partitionDims: Array<Dimension>) : AbstractMetadata(xId), ICubePartitionMetadata {
    private val _partitionDimensions: ImmutableArray<Dimension>

    init {
        require(partitionDims.isNotEmpty())
        _partitionDimensions = ImmutableArray(partitionDims)
    }

    /**
     * Cube position of the first partition dimension; the others must follow at start + 1, start +
     * 2, and so on.
     */
    protected val startDimensionPos: Int
        get() = partitionDims[0].position

    // Partition dimensions must be consecutive; returns for each dimension (except the last) the product of the member counts of the dimensions after it.
    protected fun createDimGroupBasePosArray(): IntArray {
        val dimsMemberCount = IntArray(partitionDims.size)
        var partitionCount = BigInteger.valueOf(1)
        for (i in partitionDims.indices) {
            val currentDim = partitionDims[i]
            // A dimension at the previous dimension's position, such as a repeat, gets its own
            // error; any other gap fails the require below.
            if (startDimensionPos + i - 1 == currentDim.position) {
                throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, "partition.dimensions", currentDim.name)
            }
            require(startDimensionPos + i == currentDim.position)
            val memberCount = currentDim.memberCount
            require(memberCount > 0)
            // BigInteger keeps the product exact, so Int overflow cannot let an oversized
            // combination count pass the range check.
            partitionCount = partitionCount.multiply(BigInteger.valueOf(memberCount.toLong()))
            dimsMemberCount[i] = memberCount
        }

        // Only a combination count below 0x800000 is accepted, which also keeps every product from
        // calcProductSum within Int. Example: member counts 3, 4, 5 give 60 partitions and weights
        // [20, 5].
        if (partitionCount > BigInteger.ZERO && partitionCount < BigInteger.valueOf(0x800000)) {
            return IntArray(partitionDims.size - 1) { i -> calcProductSum(dimsMemberCount, i + 1) }
        }
        throw Res.getNotSupportedException(Res.CubeException_1, partitionCount, 0x800000)
    }

    /**
     * Multiplies sourceArray from startPos to the end; the caller passes only 1 to size - 1, so
     * startPos is always a valid index.
     */
    private fun calcProductSum(sourceArray: IntArray, startPos: Int): Int {
        var result = sourceArray[startPos]
        for (i in startPos + 1 until sourceArray.size) {
            result *= sourceArray[i]
        }
        return result
    }

    override val allPartitionItems: List<IPartitionItem>
        get() {
            require(partitionDims.isNotEmpty())
            val result = ArrayList<IPartitionItem>()
            val length = partitionDims.size
            // Shared buffer: after each next() the loop reads the current combination of member
            // positions from this array.
            val item = IntArray(length) { -1 }
            val itemBuilder = IntArraySequenceBuilder(item)
            val itemName = StringBuilder()
            for (i in partitionDims.indices) {
                // Each dimension ranges over member positions 0 to nextUnusedPosition - 1.
                itemBuilder.setRangeValue(i, 0, partitionDims[i].members.nextUnusedPosition - 1)
            }
            val itemItr = itemBuilder.build()
            var position = 0
            while (itemItr.next()) {
                val members = Array(length) { i -> partitionDims[i].members[item[i]] }
                // Member names are joined with "&", so members A and X give "A&X"; the builder is
                // cleared after each item so it can be reused.
                itemName.append(members[0].name)
                for (i in 1 until members.size) {
                    itemName.append("&" + members[i].name)
                }
                val s = itemName.toString()
                // position is the running index in iteration order and is passed with the start
                // position and the members.
                result.add(PartitionItem(position, s, startDimensionPos, members))
                itemName.setLength(0)
                position++
            }
            return result
        }



    override val partitionDimensions: IImmutableCollection<Dimension>
        get() = _partitionDimensions

    /**
     * True only when the other is also a PartitionMetadata with the same number of dimensions, and
     * each pair matches in position, name and nextUnusedPosition; members themselves are not
     * compared.
     */
    final override fun equalsMetadata(other:ICubePartitionMetadata ): Boolean {
        return if (other is PartitionMetadata && other.partitionDims.size == partitionDims.size) {
            (0..<partitionDims.size).forEach { i ->
                val a = partitionDims[i]
                val b = other.partitionDims[i]
                if (a.position != b.position) {
                    return false
                }
                if (a.name != b.name) {
                    return false
                }
                if (a.members.nextUnusedPosition != b.members.nextUnusedPosition) {
                    return false
                }
            }
            true
        } else {
            false
        }
    }


    companion object {
        fun create(xId: Int, partitionDims: Array<Dimension>): ICubePartitionMetadata {
            // One to three dimensions get subclasses with unrolled formulas, and anything else
            // gets the loop; an empty array also falls to MultiplePartitionMetadata but fails the
            // base require.
            return when (partitionDims.size) {
                1 -> SinglePartitionMetadata(xId, partitionDims)
                2 -> TwoPartitionMetadata(xId, partitionDims)
                3 -> ThreePartitionMetadata(xId, partitionDims)
                else -> MultiplePartitionMetadata(xId, partitionDims)
            }
        }
    }

    private class SinglePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) :
        PartitionMetadata(xId, partitionDims) {
        private val aPos: Int

        init {
            // Called only for its checks, because a single dimension needs no weight and the
            // partition number is the key itself.
            createDimGroupBasePosArray()
            aPos = startDimensionPos
        }

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            return keys[aPos]
        }
    }

    private class TwoPartitionMetadata(xId: Int, partitionDims: Array<Dimension>) :
        PartitionMetadata(xId, partitionDims) {
        private val a: Int
        private val aPos: Int
        private val bPos: Int

        init {
            val dimGroupBasePos = createDimGroupBasePosArray()
            a = dimGroupBasePos[0]
            aPos = startDimensionPos
            bPos = aPos + 1
        }

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            // With member counts 3 and 4, a = 4, so keys (2, 3) give 4*2 + 3 = 11, the last of 12
            // partitions.
            return a * keys[aPos] + keys[bPos]
        }
    }

    private class ThreePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) :
        PartitionMetadata(xId, partitionDims) {
        private val a: Int
        private val aPos: Int
        private val b: Int
        private val bPos: Int
        private val cPos: Int


        init {
            val dimGroupBasePos = createDimGroupBasePosArray()
            a = dimGroupBasePos[0]
            aPos = startDimensionPos
            b = dimGroupBasePos[1]
            bPos = aPos + 1
            cPos = aPos + 2
        }

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            // With counts 3, 4, 5: a = 20 and b = 5, so keys (2, 3, 4) give 40 + 15 + 4 = 59.
            return a * keys[aPos] + b * keys[bPos] + keys[cPos]
        }
    }

    private class MultiplePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) :
        PartitionMetadata(xId, partitionDims) {
        private val _dimGroupBasePos: IntArray = createDimGroupBasePosArray()
        private val _startDimensionPos: Int = startDimensionPos

        override fun getPartitionPosition(keys: IDimensionKeys): Int {
            var resultPos = 0
            val dimGroupBasePos = _dimGroupBasePos
            val startPos = _startDimensionPos
            for (i in dimGroupBasePos.indices) {
                // Every dimension but the last adds its key times its weight; the last adds its
                // bare key below, since its weight is 1.
                resultPos += dimGroupBasePos[i] * keys[i + startPos]
            }
            resultPos += keys[startPos + dimGroupBasePos.size]
            return resultPos
        }
    }
}

/*
 * Base class for dimension key sets tied to a cube. Equality and hashing are delegated to the
 * IDimensionKeys defaults, equals2 and hashCode2. toString renders each key as "dimension=member"
 * using the cube's DimensionCollection. The companion extensions let any IDimensionKeys print
 * itself this way when given the dimension collection.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection

abstract class DimensionKeysBase(cube: Cube) :IDimensionKeys
{
    private val dims: DimensionCollection

    init
    {
        dims = cube.dimensions
    }

    override val count: Int
        get() = dims.count

    // This is final, and any IDimensionKeys with the same count and the same key at each index
    // compares equal, whatever its concrete class.
    final override fun equals(other: Any?): Boolean
    {
        return other is IDimensionKeys && equals2(other)
    }

    final override fun hashCode(): Int
    {
        // hashCode2 yields a Long, and toInt keeps only its low 32 bits.
        return hashCode2().toInt()
    }

    override fun toString(): String
    {
        return this.toString(dims)
    }

    companion object
    {
        fun IDimensionKeys.toString(dims: DimensionCollection): String
        {
            val sb = StringBuilder()
            toStringBuilder(dims, sb)
            return sb.toString()
        }
        fun IDimensionKeys.toStringBuilder(dims: DimensionCollection, sb: StringBuilder)
        {
            val count = this.count
            for (i in 0 until count)
            {
                val dim = dims[i]
                val memberPosition = this[i]
                // A position outside 0 until nextUnusedPosition is printed as "<Error>" without a
                // member lookup, and a deleted member keeps its name with a "<Deleted>" suffix.
                val value = if (memberPosition in 0 until dim.members.nextUnusedPosition)
                {
                    val member = dim.members.getMemberByFixedNumber(memberPosition)
                    if (member.isDeleted) member.name + "<Deleted>" else member.name
                } else "<Error>"
                // The separator depends on the dimension's own position rather than the loop
                // index, so a two-dimension cube prints as "A=x, B=y".
                val prefix = if (dim.position > 0) ", " else ""
                sb.append(prefix + dim.name + "=" + value)
            }

        }
    }
}

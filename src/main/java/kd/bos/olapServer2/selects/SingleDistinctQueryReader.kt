/*
 * Wraps another reader and passes on only rows whose dimension member has not been returned
 * before, tracking seen member positions in a bit set. Rows with an already-seen member are read
 * past. Reading ends when the parent runs out.
 */
package kd.bos.olapServer2.selects

import java.util.BitSet

internal class SingleDistinctQueryReader(private val parent:IQueryReader,private val dimensionSelectField: IDimensionSelectField):IQueryReader {

    private var count: Int;
    private val limitCount: Int;
    private val singleBitSet: BitSet;

    init {
        count = 0
        // No more than realCount distinct members can appear, so after that many rows next returns
        // false without reading the parent; e.g. with 3 members, the fourth call stops at once.
        this.limitCount = dimensionSelectField.dimension.members.realCount
        // Sized by nextUnusedPosition because member positions lie below it.
        this.singleBitSet = BitSet(dimensionSelectField.dimension.members.nextUnusedPosition)
    }

    override val selectFields: ISelectFieldCollection get() {
        return this.parent.selectFields
    }

    override fun next(): Boolean {

        if (this.count >= this.limitCount ||  !this.parent.next()) {
            return false
        }

        var position: Int = this.dimensionSelectField.current

        // skip rows whose member has already been returned
        while (this.singleBitSet.get(position))
        {
            if (!this.parent.next())
            {
                return false;
            }
            position = this.dimensionSelectField.current;
        }

        this.singleBitSet.set(position);

        this.count++;

        return true;
    }

    override fun close() {
        this.parent.close()
    }

}

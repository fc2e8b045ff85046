/*
 * Supplies query bitmaps for rows added in a sandbox. A dimension filter becomes a virtual list
 * over the added rows' values for that dimension, checked against a whitelist of the requested
 * member positions. Index scanning and the valid-rows bitmap report every row as valid.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.VirtualImmutableListLong
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.IBitmapResourceContainer

class SandboxBitmapResourceContainer(private val sandboxInputRowList: SandboxInputRowList) : IBitmapResourceContainer {
    /**
     * The added row count is read once at construction, so rows added later do not change the
     * filter size chosen below.
     */
    private val count = sandboxInputRowList.addedDataCount

    override fun getImmutableBitmap(
        dimension: Dimension,
        members: Collection<Member>
    ): IImmutableBitmap {
        // The size handed to NumberSetFilter steps up with the added row count: 5 rows pick 64, 8
        // rows pick 16384, and 10001 rows pick 1048576.
        val staticCount: Int = when {
            count > 10000 -> 1048576
            count > 7 -> 16384
            else -> 64
        }

        val matcher = NumberSetFilter(staticCount)
        members.forEach { member ->
            matcher.add(member.position)
        }

        return VirtualImmutableListLong(
            sandboxInputRowList.getAddedDataDimensionList(dimension), matcher.getWhiteListFilter()
        )
    }

    /**
     * Ignores the dimension and members and returns the scanner of the all-valid bitmap.
     */
    override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner {
        return AllValidQueryBitmap.indexScanner
    }


    override val validQueryBitmap: IImmutableBitmap get() {
        return AllValidQueryBitmap
    }
}

/*
 * Wraps the indexes of the overridden dimensions in a value whose equality and hash depend on the
 * array's contents, so it can serve as a map key for grouping overrides by their dimension set.
 */
package kd.bos.olapServer2.computingEngine

class OverrideDimensionGroup(private val _overrideDimensions: IntArray) {

    val overrideDimensionIndexes: IntArray
        get() = this._overrideDimensions

    val overrideCount: Int
        get() = this._overrideDimensions.size

    override fun hashCode(): Int {
        return this._overrideDimensions.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is OverrideDimensionGroup)
            if (this._overrideDimensions.contentEquals(other._overrideDimensions))
                return true
        return false
    }

    //显示一下覆盖维度的序号
    override fun toString(): String {
        val sb = StringBuilder()
        var pos = 0
        // Each gap before an index becomes '*', so [1, 3] prints "*1*3". Indexes that are not
        // ascending produce no stars, and dimensions after the last index are not shown.
        for(element in _overrideDimensions){
            for(i1 in pos until element){
                sb.append('*')
            }
            sb.append(element.toString())
            pos = element + 1
        }

        return sb.toString()
    }
}

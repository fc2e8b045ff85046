/*
 * Builds a partition definition whose dimension list is kept in its XObject as one comma-joined
 * string and exposed, under the JSON name dimensions, as a string array. The array is split from
 * the string on first read and cached, and any write to the string clears that cache so the two
 * views cannot drift apart.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DimensionPartitionBuilder(x: XObject) : PartitionBuilder(x) {
    @JsonCreator constructor() : this(XObject()) {
        PartitionBuilder.select(this)
    }
    constructor(source: PartitionMetadata) : this(XObject()) {
        XObject.loading(x, source.xId) {
            PartitionBuilder.select(this)
            // Joins the source partition's dimension names with commas, so dimensions A and B are
            // stored as "A,B".
            dimensionsString = source.partitionDimensions.joinToString(",") { it.name }
        }
    }

    @set:JsonSetter("dimensions")
    @get:JsonGetter("dimensions")
    var dimensions: Array<String>
        get() {
            // Splits lazily and caches the result: a stored "A,B" gives [A, B], while a null or
            // empty stored value gives an empty array.
            var result = dimensionsArrayCache
            if (null === result) {
                val dim = dimensionsString
                result = if (dim !== null && dim.isNotEmpty()) {
                    dim.split(',').toTypedArray()
                } else {
                    arrayOf()
                }
                dimensionsArrayCache = result
            }
            return result
        }
        set(value) {
            dimensionsArrayCache = value
            // An empty array is stored as null, not as an empty string, and reading it back yields
            // an empty array again; the string setter clears the cache, so the next read re-splits
            // the string.
            dimensionsString = if (value.isEmpty()) null else value.joinToString(",")
        }
    private var dimensionsString: String?
        get() = x.getValueWithNull(DIMENSIONS_FIELD) as String?
        set(value) {
            this.x.setValue(DIMENSIONS_FIELD, value)
            // Any write to the stored string invalidates the cached array, so readers never see a
            // stale split.
            dimensionsArrayCache = null
        }
    private var dimensionsArrayCache: Array<String>? = null

    companion object {
        /**
         * Nullable string field; when it is absent the partition has no dimensions.
         */
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerStringField("dimensions", 301)
    }
}

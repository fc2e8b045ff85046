/*
 * Holds the file name prefixes and extensions used for cube storage files, joined into
 * "prefix.ext" names by jointToFileName.
 */
package kd.bos.olapServer2.storages

internal object FilePrefixAndExtensionTypes {
    const val controlPrefix = "control"
    const val controlExtension = "dat"

    const val uuidMapPrefix = "objectEntry"
    const val uuidMapExtension = "map"

    const val mainUnzipKeyPrefix = "mainUnzip"
    const val mainUnzipKeyExtension = "key"

    /**
     * Shares its prefix with the unzipped key file, so only the dat or key extension tells the two
     * files apart.
     */
    const val mainUnzipDataPrefix = "mainUnzip"
    const val mainUnzipDataExtension = "dat"

    const val mainZipKeyPrefix = "main"
    const val mainZipKeyExtension = "key"

    const val mainZipDataPrefix = "main"
    const val mainZipDataExtension = "dat"

    const val indexKeyPrefix = "index"
    const val indexKeyExtension = "key"

    const val indexDataPrefix = "index"
    const val indexDataExtension = "dat"

    const val bucketsPrefix = "buckets"
    const val bucketsExtension = "dat"

    const val entitiesPrefix = "entities"
    const val entitiesExtension = "dat"

    const val measureIndexPrefix = "measure"
    const val measureIndexExtension = "key"

    const val measureHeapPrefix = "measure"
    const val measureHeapExtension = "dat"

    const val deletedData = "deletedData"

    const val bitmapKeyExtension = "key"
    const val bitmapDataExtension = "dat"

    const val invalidBitmapPrefix = "invalid"
    const val deletedDataPrefix = "invalid"

    /**
     * For example, indexKeyPrefix with indexKeyExtension gives index.key.
     */
    fun jointToFileName(prefix: String, ext: String) = "$prefix.$ext"
}

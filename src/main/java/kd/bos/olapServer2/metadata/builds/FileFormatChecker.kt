/*
 * Holds the format names used for measure data, dimension data and dimension index files;
 * MeasureBuilder.build takes its default measure format from the decimal and object names.
 */
package kd.bos.olapServer2.metadata.builds

class FileFormatChecker(private val path: String, private val cubeBuilder: CubeBuilder) {
    companion object {
        const val MeasureFormat_Decimal = "decimal"
        const val MeasureFormat_Object = "object"

        const val DimensionDataFormat_RK2 = "rk2"
        const val DimensionDataFormat_RK = "rk"
        const val DimensionDataFormat_DK = "dk"

        const val Current_DimensionIndexFormat = "mv3"
        const val DimensionIndexFormat_MV2 = "mv2"
        const val DimensionIndexFormat_MV3 = "mv3"
    }

    fun repair() {

    }
}

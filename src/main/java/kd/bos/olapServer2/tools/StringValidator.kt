/*
 * Checks user-supplied names for cube metadata and resolves owner-qualified names against a cube.
 * Plain and member names must be 1 to 50 characters drawn from letters, digits, and underscores or
 * hyphens that are not the first character, with dots also allowed for members, and must not be a
 * reserved keyword. The public validate methods either return true or throw, so callers use them
 * as assertions. validateOwnerUniqueName maps a metadata type to an expected segment count and
 * delegates to validateStrFormat, which returns the segments rewritten to the names held in the
 * cube.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataTypes

object StringValidator
{
    fun validate(value: String): Boolean
    {
        // Passing null means no characters are accepted beyond the common set.
        validateCommon(value, null);
        return true;
    }

    private abstract class CharValidator
    {
        abstract fun validate(c: Char): Boolean
    }

    // Widens the accepted set with '.' for member names only.
    private object MemberValidator : CharValidator()
    {
        override fun validate(c: Char) = c == '.'
    }

    // Compared against the lowercased value, so "ALL" or "None" are rejected too.
    private val keywords = setOf("all", "none", "other")

    private fun validateCommon(value: String, other: CharValidator?)
    {
        if (value.isEmpty()) throw Res.getRuntimeException(Res.StringValidatorException_1)
        if (value.length > 50) throw Res.getRuntimeException(Res.StringValidatorException_2, value)
        // Since && binds tighter than ||, the index > 0 rule covers only '_' and '-': "_a" fails
        // but "a_" passes. A dot is accepted anywhere when MemberValidator is supplied, and a
        // space gets its own message.
        value.forEachIndexed { index, c ->
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || (c == '_' || c == '-') && index > 0 || other != null && other.validate(
                    c
                )
            ) return@forEachIndexed
            else if (c == ' ') throw Res.getRuntimeException(Res.StringValidatorException_3, value)
            else throw Res.getRuntimeException(Res.StringValidatorException_4, value)
        }
        val length = value.length
        // Only lengths 3 to 5 can match a keyword ("all", "none", "other"), so the lowercase copy
        // is made only then.
        if (length in 3..5)
        {
            val strTemp = value.lowercase()
            if (keywords.contains(strTemp))
            {
                throw Res.getRuntimeException(Res.StringValidatorException_5, strTemp)
            }
        }
    }

    fun validateMember(value: String): Boolean
    {
        validateCommon(value, MemberValidator);

        return true;
    }

    fun validateOwnerUniqueName(cube: Cube, name: String, types: MetadataTypes): List<String> {
        // isBlank also rejects whitespace-only names before any splitting.
        if (name.isBlank()) throw Res.getRuntimeException(Res.StringValidatorException_1)
        // Single-segment types expect just the cube name, Member expects two segments, AggFactor
        // expects three, and any other type throws a bare RuntimeException.
        var list = when (types) {
            MetadataTypes.Dimension -> validateStrFormat(cube, name, 1)
            MetadataTypes.AggShieldRule -> validateStrFormat(cube, name, 1)
            MetadataTypes.ValidDataRule -> validateStrFormat(cube, name, 1)
            MetadataTypes.Member -> validateStrFormat(cube, name, 2)
            MetadataTypes.Measure -> validateStrFormat(cube, name, 1)
            MetadataTypes.AggFactor -> validateStrFormat(cube, name, 3)
            MetadataTypes.Sandbox -> validateStrFormat(cube, name, 1)
            else -> throw RuntimeException()
        }
        return list
    }

    private fun validateStrFormat(cube: Cube, value: String, splitSize: Int): MutableList<String> {
        val atIndex = value.indexOf('@')
        val arr = if (atIndex >= 0) {
            value.substring(0,atIndex).split(".").toMutableList().apply {
                this.add(value.substring(atIndex + 1))
            }
        } else {
            value.split(".").toMutableList()
        }
        val pattern = when (splitSize) {
            1 -> "cubeName"
            2 -> "cubeName.dimensionName"
            3 -> "cubeName.dimensionName.memberName or cubeName.dimensionName@memberName"
            else -> throw RuntimeException()
        }
        val arrSize = arr.size
        // For example, a Member name "c.d.m" yields 3 segments against the expected 2, so it is
        // rejected with the pattern text.
        if (arrSize != splitSize) {
            throw Res.getRuntimeException(Res.StringValidatorException_6, value, pattern)
        }

        if(arrSize>=1){
            // The cube name matches ignoring case and is then replaced by the cube's own spelling.
            if (!cube.name.equals(arr[0] , true)) {
                throw Res.getRuntimeException(Res.StringValidatorException_7, arr[0])
            }
            arr[0] = cube.name
        }
        if(arrSize>=2){
            arr[1] = cube.dimensions[arr[1]]!!.name
        }
        if(arrSize>=3){
            // Looks up the dimension with arr[1], which was already rewritten above.
            arr[2] = cube.dimensions[arr[1]]!!.members[arr[2]]!!.name
        }

        return arr
    }
}

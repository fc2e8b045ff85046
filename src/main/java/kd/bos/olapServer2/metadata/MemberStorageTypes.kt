/*
 * Member storage kinds with their text codes. Stored has no code, and DynamicCalcAndStored counts
 * as both stored and dynamically calculated.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

enum class MemberStorageTypes(val code: String?)
{
	Stored(null),
	DynamicCalc("dynamicCalc"),
	DynamicCalcAndStored("dynamicCalcAndStored");

	val isStored: Boolean
		get() = this == Stored || this == DynamicCalcAndStored

	val isDynamicCalc: Boolean
		get() = this == DynamicCalc || this == DynamicCalcAndStored

	companion object
	{
		// Null or empty maps to Stored. Other codes match case-insensitively, e.g. "DYNAMICCALC"
		// gives DynamicCalc; an unknown code throws.
		fun codeToStorageType(code: String?): MemberStorageTypes
		{
			return when
			{
				code.isNullOrEmpty() -> Stored
				DynamicCalc.code.equals(code, true) -> DynamicCalc
				DynamicCalcAndStored.code.equals(code, true) -> DynamicCalcAndStored
				else -> throw Res.getRuntimeException(Res.MemberStorageTypesException_1, code)
			}
		}
	}

}

/*
 * Collection that always starts with All, None and Other, followed by the given rules; a parent
 * name "Sales" is reported as "Cube[Sales]".
 */
package kd.bos.olapServer2.metadata

class AggShieldRuleCollection(elements: Array<AggShieldRule>, private val parentName: String) : ArrayMetadataCollection<AggShieldRule>(DefaultRules + elements) {
    companion object {
        val DefaultRules = arrayOf<AggShieldRule>(AggShieldRule.All, AggShieldRule.None, AggShieldRule.Other)
    }

    override fun getParentName(): String = "Cube[" + parentName + ']'
}

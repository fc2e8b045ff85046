/*
 * Tree node for JSON output. addChildren creates the child list on first use and returns the node
 * for chaining, and unset fields stay null.
 */
package kd.bos.olapServer2.function

class FactorNode(
    val name: String,
    val operator: String? = null,
    var storageType: String? = null,
    var factors: ArrayList<FactorNode>? = null,
    val aggShieldRule: String? = null
) {
    fun addChildren(child: FactorNode): FactorNode {
        val list = this.factors ?: ArrayList<FactorNode>().also { this.factors = it }

        list.add(child)
        return this
    }
}

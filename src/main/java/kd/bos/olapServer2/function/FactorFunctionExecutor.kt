/*
 * Answers the getFactors call by turning a dimension, or one member of it, into a JSON tree of
 * members and their aggregation factors. execute reads the path parameter and requires a cube
 * workspace. It splits the path into a dimension and an optional member, then hands each selected
 * member to buildFactors, which appends one node per member under a shared dimension node. Only
 * that node's child list is serialized into the result property. functionInfo declares the same
 * path and result keys.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class FactorFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getFactors"
    }

    override val description: String get() {
        return Res.FactorFunctionExecutorDescription
    }

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val path = getPath(parameters)
        val propertyBag: PropertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        }
        if (path.isEmpty()) {
            throw Res.getRuntimeException(Res.FactorFunctionExecutorException_2)
        }
        // path holds either a dimension name alone or a dimension name and a member name
        val dimOrMember: List<String> = OverrideData.parseSplitData(path)
        // Any split that does not give exactly two parts treats the whole path as the dimension
        // name with an empty member, so the all-members branch below runs.
        val dimOrMemberPair = if (dimOrMember.size == 2) Pair(dimOrMember[0], dimOrMember[1]) else Pair(path, "")
        val (dimName, memberName) = dimOrMemberPair
        val dimension: Dimension = cubeWorkspace.metadata.dimensions[dimName]
        val dimNode: FactorNode = FactorNode(dimName)
        if (memberName.isEmpty()) {
            dimension.members.forEach { member: Member ->
                buildFactors(
                    member,
                    dimNode
                )
            }
        } else {
            val member: Member? = dimension.members.tryGet(memberName)
            // An unknown member name adds nothing, so the dimension node keeps a null child list.
            if (member != null) this.buildFactors(member, dimNode)
        }
        // Writes the member list rather than the dimension node, so the result is a JSON array of
        // member nodes, or null when no member was added.
        val s: String = JsonHelper.mapper.writeValueAsString(dimNode.factors)
        setResult(propertyBag, s)
        return propertyBag
    }

    private fun buildFactors(member: Member, dimNode: FactorNode) {
        val name: String = member.name
        val code = member.storageType.code
        val aggShieldRuleMasker = member.aggShieldRuleMasker
        val s: String
        // The shield rule name falls back to "all" when there is no masker, no source rule or no
        // rule name.
        if (aggShieldRuleMasker == null) s = "all" else {
            val source: AggShieldRule? = aggShieldRuleMasker.source
            s = if (source == null) "all" else source.name ?: "all"
        }
        val memberNode: FactorNode = FactorNode(name, storageType = code, aggShieldRule = s)
        // A member with no original unit gets no factor children; otherwise each AggFactor becomes
        // a child holding the factor's name and its operator code as text.
        val unit = member.tryGetOriginal()
        unit?.factors?.forEach { aggFactor: AggFactor ->
            val factorNode: FactorNode = FactorNode(aggFactor.factor.name, aggFactor.operator.code.toString())
            memberNode.addChildren(factorNode)
        }
        dimNode.addChildren(memberNode)
    }

    private fun getResult(bag: PropertyBag): String? {
        return bag["result"]
    }

    private fun setResult(bag: PropertyBag, value: String) {
        bag["result"] = value
    }

    private fun getPath(bag: ImmutablePropertyBag): String {
        return bag["path"]
    }

    /**
     * Declared cube-level only (supportOlapLevel false, supportCubeLevel left at true), matching
     * execute's demand for a cube workspace.
     */
    override val functionInfo: FunctionInfo get() {
        val info: FunctionInfo = FunctionInfo(name, description, false)
        return info.addParameter(FunctionInfo.ParameterItem("path", Res.FactorFunctionExecutorParam_1))
            .addResult(FunctionInfo.ResultItem("result", null as String?, FunctionInfo.TypeJson))
    }
}

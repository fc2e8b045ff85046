/*
 * Shield rule that lists the dimensions to shield from aggregation. buildBlackList rejects
 * duplicate names and then looks up each named dimension. createAggShieldMemberRule builds one
 * BlackListAggShieldRuleMasker on its first call and returns that same masker on later calls.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.tools.Res

class BlackList(xId: Int, name: String, shieldDimensions: ImmutableArray<Dimension>) : AggShieldRule(xId, name) {
    val shieldDimensions = shieldDimensions

    /**
     * The masker is kept after the first call, so later calls ignore their dimensions and member
     * arguments.
     */
    private var _cachedMasker: BlackListAggShieldRuleMasker? = null

    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        val masker = _cachedMasker;
        return if (masker == null) {
            val m = BlackListAggShieldRuleMasker(this, dimensions);
            _cachedMasker = m;
            m;
        }else{
            masker;
        }
    }

    companion object {
        fun buildBlackList(xId: Int, name: String, items:Array<String>, dimensions: DimensionCollection): BlackList{
            // 不允许重复维度
            if( items.toSet().size != items.size)
                throw Res.getRuntimeException(Res.AggShieldRuleException_1, items.contentToString())

            return BlackList(xId,name,ImmutableArray(items.map { dimensions.get(it) }.toTypedArray()))
        }
    }
}

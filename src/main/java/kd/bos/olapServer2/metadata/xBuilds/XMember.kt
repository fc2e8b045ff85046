/*
 * Member that holds an optional original aggregation expression and a shield masker, both set
 * through reset methods, and expands its expression lazily. Only DynamicCalc members expand.
 * tryGetExpandedExpression returns the cached value, or builds it once under the member's lock
 * using a fresh dependency container. The container wraps each DynamicCalc member it meets, and
 * each wrapper reads that member's cached expansion, so dependencies that are already expanded are
 * reused.
 */
package kd.bos.olapServer2.metadata.xBuilds

import java.util.UUID

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.metadata.AbstractAggUnitDependencyContainer
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAggShieldRuleMasker
import kd.bos.olapServer2.metadata.IWrapAggUnit
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes

/**
 *  <summary>
 *  Member Class.
 *  </summary>
 *
 */
class XMember(xId: Int,
         name: String,
         aliases: Collection<String>,
         fixedNumber: Int,
         id: UUID,
         dimension: Dimension,
         storageType: MemberStorageTypes
) : Member(xId, name, aliases, fixedNumber, id, dimension, storageType) {

    private var _aggShieldRuleMasker: IAggShieldRuleMasker? = null
    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() {
            return this._aggShieldRuleMasker
        }

    private var _originalExpression: MultiDimensionAggUnit? = null

    override fun tryGetOriginal(): MultiDimensionAggUnit? {
        return this._originalExpression
    }

    /**
     * Volatile, so the unlocked read in tryGetExpandedExpression sees a value that was published
     * inside the synchronized block.
     */
    @Volatile
    private var _expandedExpression: MultiDimensionAggUnit? = null

    override fun tryGetExpandedExpression(): MultiDimensionAggUnit?{
        // Members of any other storage type return null, and nothing is built for them.
        if (this.storageType == MemberStorageTypes.DynamicCalc) {
            return this._expandedExpression ?: this.buildExpandedExpression()
        }
        return null
    }

    fun resetOriginalExpression(expression: MultiDimensionAggUnit?) {
        this._originalExpression = expression
    }

    private fun buildExpandedExpression(): MultiDimensionAggUnit {
       synchronized(this) {
            // The field is read again under the lock, so callers that race past the first check
            // still build only once, and later callers reuse the cached result.
            return this._expandedExpression ?: let {
                //build dependencyUnits
                val container = InnerAggUnitDependencyContainer()
                val result = container.getExpandedUnit(this)
                this._expandedExpression = result
                result
            }
        }
    }

    fun resetAggShieldRuleMasker(newValue: IAggShieldRuleMasker) {
        this._aggShieldRuleMasker = newValue
    }

    private class WrapExpressionMetadata(val member: XMember) : IWrapAggUnit {
        private var _expandedExpression:MultiDimensionAggUnit? = null
        override var expandedExpression: MultiDimensionAggUnit?
            get() {
                var result = this._expandedExpression
                if (result == null) {
                    // Falls back to the member's own cached expansion. Only a non-null value is
                    // copied, so a later read checks the member again.
                    result = this.member._expandedExpression
                    if(result != null)
                        this._expandedExpression = result
                }
                return result
            }
            set(`value`) {
                this._expandedExpression = `value`
            }
        override val original: MultiDimensionAggUnit
            get() {
                // When no original is set, a unit built from the member itself is used.
                return this.member.tryGetOriginal()?: MultiDimensionAggUnit(member)
            }

        override var expanding: Boolean = false

    }

    private class InnerAggUnitDependencyContainer : AbstractAggUnitDependencyContainer() {

        private val _memberUnits: HashMap<Member, WrapExpressionMetadata> = HashMap()

        /*  Returns the cached wrapper, creating one only for dynamically calculated members. */
        override fun getWrapAggUnit(member: Member): IWrapAggUnit? {
            // A cached wrapper is returned directly, so each member gets at most one wrapper per
            // container.
            return this._memberUnits[member]?.run {
                return this
            }?: let {
                // Only DynamicCalc members are wrapped and cached. Every other member returns
                // null.
                if (member.storageType== MemberStorageTypes.DynamicCalc){
                    val ret = WrapExpressionMetadata(member as XMember)
                    this._memberUnits[member] = ret
                    return ret
                }else{
                    return null
                }
            }
        }
    }
}

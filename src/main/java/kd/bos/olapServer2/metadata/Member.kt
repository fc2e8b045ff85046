/*
 * Base metadata for a dimension member. The inherited position serves as its fixed number: zero
 * marks the null member, and negative values mark deleted members. Deleted members skip all
 * construction checks. Subclasses supply the aggregation shield masker and the formula constructs.
 * Equality and hashing depend on position alone.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * 存储成员元数据
 */
abstract class Member(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        fixedNumber: Int,
        globalID: UUID,
        val dimension: Dimension,
        val storageType: MemberStorageTypes)
    : ComponentMetadata(xId, name, aliases, fixedNumber, globalID) {
    companion object {
        val Null = "null"
        const val nullFixedNumber = 0
    }

    init {
        if (!isDeleted ){
            // Both halves must be non-zero, so a UUID with only one zero half is still rejected.
            require(globalID.mostSignificantBits != 0L && globalID.leastSignificantBits != 0L)

            // At fixed number 0, the name null in any letter case skips member-name validation.
            // Any other name there is still validated.
            if (position == Member.nullFixedNumber){
                if (!Member.Null.equals(name,true)) {
                    StringValidator.validateMember(name)
                }
            }
            else{
                StringValidator.validateMember(name)
            }
        }
    }
    /**
     * 读取当前成员的固定序号
     */
    val fixedNumber: Int
        get() = position

    /**
     * A deleted member stored at -6 maps back to slot 5, and -1 maps back to 0.
     */
    val originalFixedNumber: Int
        get() {
            val theNumber = this.position
            return if (theNumber < 0) {
                -theNumber - 1 //如果成员已删除，取反于否放在原本位置
            } else theNumber
        }

    private val isNull: Boolean
        get() = this.position == 0

    /**
     * 判断当前成员是否已经被删除
     */
    val isDeleted: Boolean
        get() = this.position < 0

    val caption: String
        get() {
            throw RuntimeException()
        }

    val description: String
        get() {
            throw RuntimeException()
        }

    /**
     * 读取当前成员对应的聚合屏蔽规则
     */
    abstract val aggShieldRuleMasker: IAggShieldRuleMasker?

    /**
     * 读取原始的公式的构造
     */
    abstract fun tryGetOriginal(): MultiDimensionAggUnit?

    /**
     * 读取展开后的公式的构造
     */
    abstract fun tryGetExpandedExpression(): MultiDimensionAggUnit?

    //读取展开后的公式的构造（而不是原始的）
    val expandedExpression: MultiDimensionAggUnit
        get() {
            // Throws a not-supported exception naming the member when the subclass returns no
            // expanded expression.
            return tryGetExpandedExpression()
                    ?: throw Res.getNotSupportedException(Res.ExpressionMetadataContainerException_2, name)
        }

    /**
     * Returns the position so the hash agrees with equals below.
     */
    override fun hashCode(): Int {
        return position
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Member){
            return false
        }
        // Two members are equal exactly when their positions match, whatever their name or
        // dimension.
        return other.position == this.position
    }

    override fun toString(): String{
        return "Member[$position]:$name"
    }
}

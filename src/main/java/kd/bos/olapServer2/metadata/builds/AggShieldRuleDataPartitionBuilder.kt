/*
 * Builds a shield rule for the Period dimension from a list of past-period names, which is kept as
 * JSON text in an XObject field. The build walks the Period member tree from its roots and sorts
 * members into three sets. It then pairs each set with a black list over a narrower group of
 * dimensions, all inside one GroupAndMultiRule.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

class AggShieldRuleDataPartitionBuilder : AggShieldRuleBuilder {

    constructor(x: XObject) : super(x)

    @JsonCreator
    constructor() : this(XObject()) {
        // The GroupAndMultiRule constructor also runs select, but inside XObject.loading.
        AggShieldRuleBuilder.select(this)
    }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    internal constructor(source: GroupAndMultiRule) : this(XObject()) {
        // Copies the source rule's name and past periods, setting them inside XObject.loading for
        // the source's xId.
        XObject.loading(x, source.xId) {
            AggShieldRuleBuilder.select(this)
            this.name = source.name
            this.pastPeriods = source.pastPeriods
        }
    }

    var pastPeriods: Array<String>
        get() {
            // Decoded from the JSON array string that the setter writes, so each read returns a
            // new array.
            val str = x.getValue(PAST_PERIODS_FIELD) as String
            return JsonHelper.mapper.readValue(str, Array<String>::class.java)
        }
        set(value) {
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    // memberSets: [0] stored-shield members, [1] and [2] members for the two aggregation shield rules.
    // Returns true when the node is fully covered by past periods.
    private fun setAggShieldRule(node: Member, memberSets: Array<HashSet<Member>>, pastPeriodsSet: Set<String>): Boolean {
        // A past period counts as covered whatever it is built from, and the recursion stops here.
        if (pastPeriodsSet.contains(node.name)) {
            memberSets[0].add(node)
            return true;
        }

        // A stored member that is not a past period is uncovered.
        if (!node.storageType.isDynamicCalc)
            return false;

        // A dynamic member without an original formula is treated as uncovered.
        val original = node.tryGetOriginal() ?: return false;
        val factors = original.factors;
        val list = arrayListOf<Member>();
        for (factor in factors) {
            // Every factor is visited, so covered members deeper down are recorded even when this
            // node ends up uncovered.
            if (setAggShieldRule(factor.factor, memberSets, pastPeriodsSet)) {
                list.add(factor.factor);
            }
        }

        // Example: if Q1 = P1+P2 and both are covered, Q1, P1 and P2 go to set 0 and P1 and P2 go
        // to set 1. If only P1 is covered, P1 goes to set 2 and false is returned.
        if (list.size == factors.size) {
            memberSets[0].add(node);
            for (f in factors) {
                memberSets[0].add(f.factor);
                memberSets[1].add(f.factor);
            }

            return true;
        }
        else if (list.size < factors.size) {
            for (p in list) {
                memberSets[2].add(p);
            }
        }
        else throw RuntimeException();

        return false;
    }

    private fun findRootNotes(members: MemberCollection): List<Member> {
        // Roots are members that are no dynamic member's factor. For example, with Q1 = P1+P2,
        // only Q1 and other unreferenced members remain.
        val memberSet = members.toHashSet()
        for (member in members) {
            if (!member.storageType.isDynamicCalc)
                continue;
            val factors = member.tryGetOriginal()?.factors ?: continue;
            for (aggFactor in factors) {
                memberSet.remove(aggFactor.factor);
            }
        }

        return memberSet.toList()
    }

    override fun build(dimensions: DimensionCollection): AggShieldRule {

        val dimension_period = dimensions.get("Period")
        val periodMembers = dimension_period.members
        // Only names that exist in Period and are stored members count; unknown names are dropped
        // without error.
        val pastPeriodsSet = pastPeriods.filter { periodMembers.contains(it) && periodMembers.get(it).storageType.isStored }.toSet()

        val aggShieldMembers:HashSet<Member> = HashSet()
        val shieldMembers1:HashSet<Member> = HashSet()
        val shieldMembers2:HashSet<Member> = HashSet()
        val memberSets = arrayOf(aggShieldMembers, shieldMembers1, shieldMembers2)

        val rootNotes: List<Member> = findRootNotes(periodMembers);
        // Dynamic roots are always added to set 1, covered or not. Stored roots enter sets 0 and 1
        // only when they are past periods.
        for (rootNode in rootNotes) {
            if (rootNode.storageType.isDynamicCalc) {
                setAggShieldRule(rootNode, memberSets, pastPeriodsSet)
                shieldMembers1.add(rootNode)
            } else {
                if (pastPeriodsSet.contains(rootNode.name)) {
                    aggShieldMembers.add(rootNode)
                    shieldMembers1.add(rootNode)
                }
            }
        }

        // Rule 0 spans every dimension except Entity, Process and AuditTrail.
        val dimensionArray0 = dimensions.filter{ isShieldedDimension(it.name) }.toTypedArray()
        val aggRule0 = BlackList(-1, name + "_other0", ImmutableArray(dimensionArray0))

        val aggShieldRules =
            arrayOf<Pair<AggShieldRule, Array<Member>>>(
                Pair(aggRule0, aggShieldMembers.toTypedArray())
            )

        // Rule 1 leaves out Year, and rule 2 leaves out Year and Period as well.
        val dimensionArray1 = dimensions.filter{ it.name != "Year" && isShieldedDimension(it.name) }.toTypedArray()
        val aggRule1 = BlackList(-1, name + "_other1", ImmutableArray(dimensionArray1))

        val dimensionArray2 = dimensions.filter{ it.name != "Year" && it.name != "Period" && isShieldedDimension(it.name) }.toTypedArray()
        val aggRule2 = BlackList(-1, name + "_other2", ImmutableArray(dimensionArray2))
        val shieldAggShieldRules =
            arrayOf<Pair<AggShieldRule, Array<Member>>>(
                Pair(aggRule1, shieldMembers1.toTypedArray()),
                Pair(aggRule2, shieldMembers2.toTypedArray())
            )

        return GroupAndMultiRule(x.id, name, pastPeriods, dimension_period, aggShieldRules, shieldAggShieldRules)
    }

    private fun isShieldedDimension(dimensionName: String): Boolean {
        return when (dimensionName) {
            "Entity", "Process", "AuditTrail" ->
                false;
            else ->
                true
        }
    }

    companion object {
        /**
         * This string field holds the JSON text read and written by pastPeriods.
         */
        val PAST_PERIODS_FIELD = XSystemFieldContainer.registerStringField("pastPeriods", 601);
    }
}

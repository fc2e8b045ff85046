/*
 * Function object that maps a member builder to its name as a CharSequence.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.MemberBuilder

internal object AggFactorMetadataCommandCompanionCheckMutualReferClosure : (MemberBuilder) -> CharSequence {
        override fun invoke(it: MemberBuilder): CharSequence = it.name
}

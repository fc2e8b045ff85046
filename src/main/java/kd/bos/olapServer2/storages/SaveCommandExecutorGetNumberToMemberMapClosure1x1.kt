/*
 * Acts as a function that resolves a member name to its Member by looking it up in the captured
 * dimension's members.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

internal class SaveCommandExecutorGetNumberToMemberMapClosure1x1(private val dim: Dimension) :
        (String) -> Member {
    override fun invoke(memberName: String): Member {
        return dim.members[memberName]
    }
}

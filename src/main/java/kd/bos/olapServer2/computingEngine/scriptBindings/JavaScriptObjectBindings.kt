/*
 * Exposes a member collection and a builtin helper to scripts as bindings layered over a plain
 * SimpleBindings map. A key that names a member resolves to that member's current value in the
 * computing scope on every lookup. Otherwise the builtin key is checked, then ordinary entries;
 * containsKey follows the same order.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.SimpleBindings

import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection

class JavaScriptObjectBindings(private val members: MemberCollection?, private val scope: IComputingScope) : SimpleBindings() {

    private val builtin: JavaScriptBuiltin = JavaScriptBuiltin(scope)

    override fun get(key: String?): Any? {
        if (members != null && key != null) {
            val member = members.tryGet(key)
            if (member != null) {
                return scope.getValue(member)
            }
        }
        if (key == ScriptBuiltin.builtin) {
            return builtin
        }
        return super.get(key)
    }

    override fun containsKey(key: String?): Boolean {
        if (members != null && key != null && members.contains(key)) {
            return true
        }
        if (key == ScriptBuiltin.builtin) {
            return true
        }
        return super.containsKey(key)
    }

}

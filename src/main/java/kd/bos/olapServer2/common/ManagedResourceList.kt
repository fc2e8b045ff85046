/*
 * put records any AutoCloseable argument in the supplied list and returns the argument unchanged,
 * so it can wrap a creation expression.
 */
package kd.bos.olapServer2.common

class ManagedResourceList(private val resources:MutableList<AutoCloseable>){
    public final fun <T> put(resource:T) : T {
        if (resource is AutoCloseable){
            resources.add(resource)
        }
        return resource
    }
}

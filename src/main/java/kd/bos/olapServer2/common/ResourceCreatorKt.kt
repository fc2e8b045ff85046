/*
 * Runs a block with a tracked resource list. If the block throws, each listed resource is closed
 * and the original exception is rethrown. On success, nothing is closed.
 */
@file:JvmName("ResourceCreatorKt")

package kd.bos.olapServer2.common

inline fun <T> createManagedResource(block:( ManagedResourceList)->T):T{
    val list= ArrayList<AutoCloseable>();
    val res=ManagedResourceList(list);
    try {
        return block(res);
    }
    catch (ex:Throwable){
        for (resource in list) {
            try {
                resource.close();
            }
            catch (ex2:Throwable){
                // close failures are ignored so the original exception is rethrown
            }
        }
        throw ex;
    }
}

/*
 * Stateless singleton function that maps each XObject to a new DefaultValidDataRuleBuilder, typed
 * as ValidDataRuleBuilder.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.XObject

internal object CubeBuilderValidDataRuleBuilderCollectionClosure : Function1<XObject,ValidDataRuleBuilder> {
    override operator fun invoke(x: XObject): ValidDataRuleBuilder {
        return DefaultValidDataRuleBuilder(x)
    }
}

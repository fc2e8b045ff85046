/*
 * Stateless singleton function that wraps each XObject item in a PropertyValueBuilder, for use
 * wherever a mapping function is expected.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.XObject

internal object CubeBuilderGetPropertiesFromXObjectItemsClosure : Function1<XObject, PropertyValueBuilder> {
    override operator fun invoke(x: XObject): PropertyValueBuilder {
        return PropertyValueBuilder(x)
    }
}

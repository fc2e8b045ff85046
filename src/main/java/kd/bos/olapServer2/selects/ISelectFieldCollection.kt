/*
 * Immutable keyed collection that maps String keys to select fields.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.IImmutableKeyedCollection

interface ISelectFieldCollection : IImmutableKeyedCollection<(String), (ISelectField)>

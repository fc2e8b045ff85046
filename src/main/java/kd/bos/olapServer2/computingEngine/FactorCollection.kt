/*
 * Deduplicates override data into numbered factors keyed by data equality, with optional name
 * aliases pointing to the same factors.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.tools.Res

class FactorCollection : Iterable<Factor>, IFactorCollection {

    private val factors = HashMap<OverrideData, Factor>()
    private var _aliases: HashMap<String, Factor>? = null

    fun register(data: OverrideData): Factor {
        // Ids run 1, 2, 3 in registration order, so these factors are never the target;
        // registering equal data again returns the existing factor.
        return factors.getOrPut(data) { Factor(data, factors.size + 1) }
    }

    fun registerAlias(name: String, data: OverrideData): Factor {
        require(name.isNotEmpty())
        // The alias map is created on first use, and a name that is already registered keeps its
        // first factor even if different data is passed.
        return (_aliases ?: HashMap<String, Factor>().also { _aliases = it })
            .getOrPut(name) { register(data) }
    }

    override fun getFactor(name: String): Factor {
        // Throws for any name when no aliases have been registered.
        val factor = _aliases?.get(name) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, name)
        return factor
    }

    override fun getFactor(data: OverrideData): Factor {
        val factor = factors[data] ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, data)
        return factor
    }

    override fun iterator(): Iterator<Factor> {
        // HashMap iteration gives no fixed factor order.
        return factors.values.iterator()
    }

}

/*
 * Declares an iterable factor set, looked up by name or override coordinates.
 */
package kd.bos.olapServer2.computingEngine

interface IFactorCollection : Iterable<Factor>
{
    fun getFactor(name: String): Factor
    fun getFactor(data: OverrideData): Factor
}

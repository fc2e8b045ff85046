/*
 * A builder contract with a readable and writable name, which MeasureBuilder implements.
 */
package kd.bos.olapServer2.metadata.builds

interface INamedBuilder {
    var name: String
}

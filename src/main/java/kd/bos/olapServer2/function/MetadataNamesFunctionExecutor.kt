/*
 * Implements getMetadataNames, which reports whether a path exists in the metadata and can also
 * list its child names. Without a cube workspace the path names a cube of the OLAP workspace, and
 * with one it names a measure or dimension of that cube. The result bag holds "exist" only when
 * the answer is true. When "children" is "true", it also holds a line-separated list of names.
 * Every list is built in one shared StringBuilder, which buildIteratorString empties after each
 * use.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataNamesFunctionExecutor : IFunctionExecutor {

    override val name: String = "getMetadataNames"

    override val description: String
        get() = Res.MetadataNamesFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val path = parameters.path
        val bag = PropertyBag()

        val isReturnChild = parameters.ischildren

        if (cubeWorkspace == null) {
            // An empty path at server level is reported as not existing, yet its children are the
            // cube names.
            if (path.isEmpty()) {
                bag.exist = false
                if (isReturnChild) {
                    bag.children = buildIteratorString(olapWorkspace.metadata.cubes.names)
                }
            } else {
                val cube = olapWorkspace.tryGet(path)
                if (cube != null) {
                    bag.exist = true
                    if (isReturnChild) {
                        bag.children = buildCubeChildren(cube.metadata)
                    }
                } else {
                    bag.exist = false
                }
            }
        } else {
            // Inside a cube, an empty path stands for the cube itself, which always exists; its
            // children are its dimensions followed by its measures.
            if (path.isEmpty()) {
                bag.exist = true
                if(isReturnChild) {
                    bag.children = buildCubeChildren(cubeWorkspace.metadata)
                }
            } else {
                val cw = cubeWorkspace.metadata

                when {
                    // Measures are checked before dimensions and never list children.
                    cw.measures.contains(path) -> {
                        bag.exist = true
                    }
                    cw.dimensions.contains(path) -> {
                        bag.exist = true
                        if (isReturnChild) {
                            bag.children = buildIteratorString(cw.dimensions[path].members.names)
                        }
                    }
                    else -> bag.exist = false
                }
            }
        }

        return bag
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, true)
            .addParameter(
                FunctionInfo.ParameterItem(
                    "path", Res.MetadataNamesFunctionExecutorParam_1
                )
            )
            .addParameter(
                FunctionInfo.ParameterItem(
                    "children", Res.MetadataNamesFunctionExecutorParam_2, "bool"
                )
            )
            .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
            .addResult(FunctionInfo.ResultItem("children", null, "string"))

    private val ImmutablePropertyBag.path: String
        get() = this["path"]

    private val ImmutablePropertyBag.ischildren: Boolean
        get() = this["children"] == "true"

    private var PropertyBag.exist: Boolean
        get() = this["exist"] == "true"

        set(value) {
            if (value) {
                this["exist"] = "true"
            } else {
                // False is stored by removing the key, so a false answer leaves no "exist" entry
                // at all.
                this.remove("exist")
            }
        }

    private var PropertyBag.children: String
        get() = this["children"]

        set(value) {
            this["children"] = value
        }

    private fun buildCubeChildren(cube: Cube): String {
        val sb = StringBuilder()
        // Dimension names come first, then a line break, then measure names; with dimensions D1,
        // D2 and measure M the result is D1, D2 and M on three lines.
        sb.append(buildIteratorString(cube.dimensions.names)).appendln()
        sb.append(buildIteratorString(cube.measures.names))
        return sb.toString()
    }

    private val sb = StringBuilder()

    private fun buildIteratorString(iterator: Iterator<String>): String {
        while (iterator.hasNext()) {
            val name = iterator.next()
            sb.append(name).appendln()
        }

        // trimEnd drops the line break after the last name, and the reset lets buildCubeChildren
        // call this twice without mixing the two lists.
        val result = sb.toString().trimEnd()
        sb.setLength(0)

        return result
    }
}

/*
 * Turns a DragonLambdaExpression into a DragonExpressionComputingUnit. It checks the text, parses
 * it with a borrowed Dragon engine and resolves the left side into the target override data. It
 * then either registers the explicitly named right-side items as aliases, or walks the parsed tree
 * and swaps v()/value() calls, variant names and references for FactoryExpr nodes bound to
 * registered factors. During that walk, constants in certain plus, minus or negation positions
 * switch _computeMode to FULL. The computeMode getter reads that field when the unit is built at
 * the end of parse.
 */
package kd.bos.olapServer2.computingEngine

import java.util.Stack

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IFunctionExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.FactoryExpr
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

class DragonLambdaExpressionParser(
    cube: Cube,
    mainDimension: Dimension?
) : LambdaExpressionParser<DragonLambdaExpression, DragonExpressionComputingUnit>(cube, mainDimension) {

    /**
     * Shared across parse calls: it is reset to "DEFAULT" before the right side is resolved and is
     * only ever raised to "FULL" after that, so it reflects the most recent parse.
     */
    private var _computeMode: String = "DEFAULT"

    /**
     * Only the exact text "FULL" maps to ComputeMode.Full; any other value gives Default.
     */
    val computeMode
        get() = if (_computeMode == "FULL") ComputeMode.Full else ComputeMode.Default

    override fun parse(item: DragonLambdaExpression): DragonExpressionComputingUnit {
        val expression = item.expression
        if (expression.isEmpty())
            throw Res.getRuntimeException(Res.ExpressionParserException_5)
        if (expression.startsWith("= "))
            throw Res.getRuntimeException(Res.ExpressionParserException_6)

        // The engine is handed back in the finally block whether parsing succeeds or throws.
        val engine = DragonScriptBuiltin.getDragonEngine()
        val felNode = try {
            engine.parse(expression)
        } catch (e: AbstractDragonException) {
            // Dragon-specific errors get the engine's own message appended, while any other
            // exception reports only the generic parse message with the expression.
            val realExceptionMsg: String = DragonEngine.getDragonEngineExceptionMsg(e)
            throw Res.getRuntimeException(Res.ExpressionParserException_3 + "\ndragonEngineMsg：" + realExceptionMsg, expression)
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.ExpressionParserException_3, expression)
        } finally {
            DragonScriptBuiltin.releaseDragonEngine(engine)
        }

        val target = getOrCreateOverrideData(item.expressLeft)
        // With explicit right-side names, each one becomes an alias and the parsed tree is kept
        // unchanged; otherwise the tree is walked to discover factors.
        val (factors, rightExpr) = if (item.expressRight.isNotEmpty()) {
            val factors = FactorCollection()
            _computeMode = "DEFAULT"
            item.expressRight.forEach { factors.registerAlias(it, getOrCreateOverrideData(it)) }
            Pair(factors, felNode)
        } else {
            getRightMember(expression, felNode)
        }
        // Runs only once the target and all factors are known.
        checkScopeAndExpress(target, factors, item)
        return DragonExpressionComputingUnit(expression, target, factors, computeMode, rightExpr)
    }

    /**
     * Accepts exactly one argument, and it must be a string constant; encode() keeps the
     * delimiters, so the first and last characters are dropped, for example an encoded length of 5
     * leaves the middle 3.
     */
    private fun execVFun(node: IFunctionExpr, factors: FactorCollection, expression: String): IExpr {
        if (node.subExprs.size != 1)
            throw Res.getRuntimeException(Res.ExpressionParserException_4, expression, node.getName())
        val onlyChild: IExpr = node.subExprs[0]
        if (DragonEngine.isStringExpr(onlyChild)) {
            val s = onlyChild.encode()
            val factorText = s.substring(1, onlyChild.encode().length - 1)
            val factor = factors.register(getOrCreateOverrideData(factorText))
            return FactoryExpr(factor, node.charIndexAtFormula)
        }
        throw Res.getRuntimeException(Res.ExpressionParserException_4, expression, node.getName())
    }

    /**
     * Records the parent and the slot index so that a replacement can be written back into
     * parent.subExprs; the root uses null and -1.
     */
    private data class IExprNode(
        val node: IExpr,
        val parentNode: IOpExpr?,
        val index: Int
    )


    /**
     * Depth-first walk using an explicit stack; children are pushed in order, so they are popped
     * last-first. It returns early only when the root itself is replaced; otherwise the original
     * root is returned with its subtree rewritten in place.
     */
    private fun execIExprIterator(nodeParam: IExpr, factors: FactorCollection, dims: DimensionCollection, expression: String): IExpr {
        val nodeStack = Stack<IExprNode>()
        nodeStack.push(IExprNode(nodeParam, null, -1))
        while (nodeStack.isNotEmpty()) {
            val nodeData = nodeStack.pop()
            val node = nodeData.node
            val parentNode = nodeData.parentNode
            if (node is IOpExpr) {
                // A v/value call is replaced as a whole, so its children are never pushed or
                // visited.
                if ((node is IFunctionExpr) && (node.getName() == "v" || node.getName() == "value")) {
                    val newNode = execVFun(node, factors, expression)
                    if (replaceNode(nodeData, newNode))
                        return newNode
                } else {
                    val list = node.subExprs
                    var constCount = 0
                    if (list.any()) {
                        for (i in list.indices) {
                            if (DragonEngine.isConstant(list[i])) {
                                constCount++
                            }
                            nodeStack.push(IExprNode(list[i], node, i))
                        }
                    }
                    // Full mode is chosen for a single-operand node with a constant child that is
                    // a root negation or sits under plus/minus, or for a plus/minus node with
                    // several operands and at least one constant; for example "A + 5" gives FULL,
                    // while "A * 5" stays DEFAULT.
                    if (constCount > 0) {
                        if (list.size == 1 && (parentNode == null && DragonEngine.isNegative(node) ||
                                    parentNode != null && (DragonEngine.isOpPlus(parentNode) || DragonEngine.isOpMinus(parentNode)))
                        ) {
                            _computeMode = "FULL"
                        } else if (list.size != 1 && (DragonEngine.isOpPlus(node) || DragonEngine.isOpMinus(node))) {
                            _computeMode = "FULL"
                        }
                    }
                }
            } else if (node is IVariantExpr) {
                // Variant names are looked up as members of the main dimension.
                val newNode = execVariantExpr(node, factors, dims)
                if (replaceNode(nodeData, newNode))
                    return newNode
            } else if (node is IRefExpr) {
                // Every other reference name resolves to override data through the same path that
                // is used for the left side.
                val factor = factors.register(getOrCreateOverrideData(node.getName()))
                val newNode = FactoryExpr(factor, node.charIndexAtFormula)
                if (replaceNode(nodeData, newNode))
                    return newNode
            }
        }
        return nodeParam
    }

    /**
     * Returns true only for the root, signalling the caller to use newNode as the whole tree;
     * otherwise it overwrites the parent's slot and returns false.
     */
    private fun replaceNode(oldNode: IExprNode, newNode: IExpr): Boolean {
        if (oldNode.parentNode == null)
            return true
        oldNode.parentNode.subExprs[oldNode.index] = newNode
        return false
    }

    private fun execVariantExpr(node: IVariantExpr, factors: FactorCollection, dims: DimensionCollection): IExpr {
        // Fails when the parser has no main dimension or when the name is not one of its members.
        val mainDim = mainDimension ?: throw Res.getRuntimeException(Res.ExpressionParserException_1, node.getName())
        val member = mainDim.members.tryGet(node.getName())
            ?: throw Res.getRuntimeException(Res.ExpressionParserException_2, mainDim.name, node.getName())
        // Fixes the main dimension's position to the member's position across all cube dimensions.
        val factor = factors.register(OverrideSingleData(dims, mainDim.position, member.position))
        return FactoryExpr(factor, node.charIndexAtFormula)
    }

    /**
     * A constant right side yields no factors; it needs FULL only when it is non-null and parses
     * as a nonzero number, so "0" stays DEFAULT and "3.5" gives FULL.
     */
    private fun getRightMember(expression: String, felNode: IExpr): Pair<FactorCollection, IExpr> {
        val factors = FactorCollection()
        _computeMode = "DEFAULT"
        if (DragonEngine.isConstant(felNode)) {
            if (!DragonEngine.isNull(felNode) && isNeedFullCompute(felNode.encode())) {
                _computeMode = "FULL"
            }
            return Pair(factors, felNode)
        } else {
            val dims = cube.dimensions
            val newFelNode = execIExprIterator(felNode, factors, dims, expression)
            return Pair(factors, newFelNode)
        }
    }

    private fun isNeedFullCompute(text: String): Boolean {
        var fullFlag = false
        try {
            // Any text that Decimal6f cannot parse throws here and leaves fullFlag false.
            val decimalvalue = Decimal6f.valueOf(text)
            if (decimalvalue != Decimal6f.ZERO) {
                fullFlag = true
            }
        } catch (e: Exception) {
            // non-numeric constant: keep the default mode
        }
        return fullFlag
    }
}

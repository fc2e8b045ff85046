/*
 * Tokenizes the whole text in the constructor, then parse walks the token list with one index
 * through one method per grammar level. A lexical error therefore throws from the constructor, and
 * since index is never reset, each instance parses once. Function names resolve against the
 * engine's map as each call is parsed, and every error carries the character position of the
 * offending token.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal

import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.DragonFunctionException
import kd.bos.olapServer.grammar.exception.DragonSyntaxException
import kd.bos.olapServer.grammar.expr.BinaryOpExpr
import kd.bos.olapServer.grammar.expr.BinaryOperator
import kd.bos.olapServer.grammar.expr.ConditionalExpr
import kd.bos.olapServer.grammar.expr.ConstantExpr
import kd.bos.olapServer.grammar.expr.FunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.VariantExpr
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 * 词法 + 递归下降语法分析，语法（优先级由低到高）：
 * ```
 * conditional    := equality ('?' conditional ':' conditional)?
 * equality       := relational (('==' | '!=') relational)*
 * relational     := additive (('<' | '<=' | '>' | '>=') additive)*
 * additive       := multiplicative (('+' | '-') multiplicative)*
 * multiplicative := unary (('*' | '/') unary)*
 * unary          := ('-' | '+') unary | primary
 * primary        := 数值 | 字符串 | null | true | false | 函数(参数, ...) | 变量 | 引用 | '(' conditional ')'
 * ```
 * 变量是不带分隔符的名称（A001），引用是以 . 或 @ 连接的名称（Account.A001）或 [ ] 中的文本。
 */
internal class DragonParser(private val text: String, private val functions: Map<String, DragonFunction>) {

    private enum class TokenType { NUMBER, STRING, NAME, BRACKET_REF, OPERATOR, END }

    /**
     * position is the start offset in text, reused as charIndexAtFormula and as the error caret.
     */
    private class Token(val type: TokenType, val text: String, val position: Int)

    private val tokens = tokenize()
    private var index = 0

    fun parse(): IExpr {
        val expr = parseConditional()
        // Leftover tokens are an error: in "1 2" parsing stops after 1 and the caret lands before
        // 2.
        if (current.type != TokenType.END) throw syntaxError(current.position)
        return expr
    }

    //region tokenizer
    private fun tokenize(): List<Token> {
        val list = ArrayList<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val start = i
            when {
                c.isWhitespace() -> i++
                c.isDigit() -> {
                    while (i < text.length && text[i].isDigit()) i++
                    if (i + 1 < text.length && text[i] == '.' && text[i + 1].isDigit()) {
                        i++
                        while (i < text.length && text[i].isDigit()) i++
                    }
                    list.add(Token(TokenType.NUMBER, text.substring(start, i), start))
                }
                c == '"' || c == '\'' -> {
                    // There are no escapes: a string ends at the next quote of the same kind, so
                    // 'say "hi"' works but the opening quote kind can't appear inside.
                    val end = text.indexOf(c, i + 1)
                    if (end < 0) throw syntaxError(start)
                    list.add(Token(TokenType.STRING, text.substring(i + 1, end), start))
                    i = end + 1
                }
                c == '[' -> {
                    val end = text.indexOf(']', i + 1)
                    // Bracket text runs to the first ']' and is trimmed, so "[ Account@A001 ]"
                    // gives Account@A001; a blank or unclosed bracket fails.
                    if (end < 0 || text.substring(i + 1, end).isBlank()) throw syntaxError(start)
                    list.add(Token(TokenType.BRACKET_REF, text.substring(i + 1, end).trim(), start))
                    i = end + 1
                }
                // A dot or @ joins the name only when a name character follows, so Account.A001 is
                // one token, while "A." leaves a stray dot that fails as an operator.
                isNameStart(c) -> {
                    i++
                    while (i < text.length) {
                        if (isNamePart(text[i])) i++
                        else if ((text[i] == '.' || text[i] == '@') && i + 1 < text.length && isNamePart(text[i + 1])) i += 2
                        else break
                    }
                    list.add(Token(TokenType.NAME, text.substring(start, i), start))
                }
                else -> {
                    // Two-character operators are tried first so that <= is not split into < and
                    // =; a lone = or ! fails.
                    val two = if (i + 1 < text.length) text.substring(i, i + 2) else ""
                    val op = when {
                        two == "==" || two == "!=" || two == "<=" || two == ">=" -> two
                        c in "+-*/(),?:<>" -> c.toString()
                        else -> throw syntaxError(start)
                    }
                    list.add(Token(TokenType.OPERATOR, op, start))
                    i += op.length
                }
            }
        }
        // END sits at text.length, so an error at the end puts the caret after the last character.
        list.add(Token(TokenType.END, "", text.length))
        return list
    }

    private fun isNameStart(c: Char) = c.isLetter() || c == '_' || c == '$'

    private fun isNamePart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'
    //endregion

    private val current: Token
        get() = tokens[index]

    private fun isOperator(op: String) = current.type == TokenType.OPERATOR && current.text == op

    private fun expect(op: String) {
        if (!isOperator(op)) throw syntaxError(current.position)
        index++
    }

    /**
     * The condition is parsed at equality level, so a nested conditional used as a condition needs
     * parentheses, while both branches recurse: a ? b : c ? d : e groups as a ? b : (c ? d : e).
     */
    private fun parseConditional(): IExpr {
        val condition = parseEquality()
        if (!isOperator("?")) return condition
        val position = current.position
        index++
        val whenTrue = parseConditional()
        expect(":")
        val whenFalse = parseConditional()
        return ConditionalExpr(condition, whenTrue, whenFalse, position)
    }

    /**
     * Each level takes only operators of its own priority: 20 for == and !=, 30 for comparisons,
     * 40 for + and -, 50 for * and /.
     */
    private fun parseEquality() = parseBinary(BinaryOperator.EQ.priority) { parseRelational() }

    private fun parseRelational() = parseBinary(BinaryOperator.LT.priority) { parseAdditive() }

    private fun parseAdditive() = parseBinary(BinaryOperator.ADD.priority) { parseMultiplicative() }

    private fun parseMultiplicative() = parseBinary(BinaryOperator.MUL.priority) { parseUnary() }

    /**
     * 解析同一优先级的左结合二元运算
     */
    private inline fun parseBinary(priority: Int, parseOperand: () -> IExpr): IExpr {
        var left = parseOperand()
        while (current.type == TokenType.OPERATOR) {
            val operator = BinaryOperator.of(current.text)
            // An operator from another level, or a token such as ) or ? that isn't binary, ends
            // this level and is left for the caller; the loop keeps operators left-associative, so
            // 1 - 2 - 3 is (1 - 2) - 3.
            if (operator == null || operator.priority != priority) break
            val position = current.position
            index++
            left = BinaryOpExpr(operator, left, parseOperand(), position)
        }
        return left
    }

    private fun parseUnary(): IExpr {
        // Unary signs bind tighter than *, so -a * b is (-a) * b; a unary plus leaves no node, so
        // +a encodes back as a.
        if (isOperator("-")) {
            val position = current.position
            index++
            return NegativeExpr(parseUnary(), position)
        }
        if (isOperator("+")) {
            index++
            return parseUnary()
        }
        return parsePrimary()
    }

    private fun parsePrimary(): IExpr {
        val token = current
        index++
        return when (token.type) {
            // The written text is kept, so encode reproduces 1.50 as 1.50; strings are re-quoted
            // by quote, which may swap the quote kind.
            TokenType.NUMBER -> ConstantExpr(parseNumber(token.text), token.text, token.position)
            TokenType.STRING -> ConstantExpr(token.text, ConstantExpr.quote(token.text), token.position)
            TokenType.BRACKET_REF -> RefExpr(token.text, true, token.position)
            TokenType.NAME -> when {
                // A following ( is checked first, so any name, even null or a dotted one, becomes
                // a function call; the keywords are case-sensitive, so NULL is a variable.
                isOperator("(") -> parseFunction(token)
                token.text.contains('.') || token.text.contains('@') -> RefExpr(token.text, false, token.position)
                token.text == "null" -> ConstantExpr(null, token.text, token.position)
                token.text == "true" -> ConstantExpr(true, token.text, token.position)
                token.text == "false" -> ConstantExpr(false, token.text, token.position)
                else -> VariantExpr(token.text, token.position)
            }
            TokenType.OPERATOR -> {
                if (token.text != "(") throw syntaxError(token.position)
                val expr = parseConditional()
                expect(")")
                expr
            }
            // Input that ends where an operand is expected, as in "1 +", fails at the end of the
            // text.
            TokenType.END -> throw syntaxError(token.position)
        }
    }

    private fun parseFunction(nameToken: Token): IExpr {
        expect("(")
        val args = ArrayList<IExpr>()
        if (!isOperator(")")) {
            args.add(parseConditional())
            while (isOperator(",")) {
                index++
                args.add(parseConditional())
            }
        }
        expect(")")
        // The name is looked up only after the closing ), so syntax errors inside the arguments
        // are reported before an unknown function.
        val function = functions[nameToken.text]
            ?: throw DragonFunctionException(DragonEngine.formatMessage(Res.FuntionManagerException_2, nameToken.text), nameToken.position)
        val subExprs = args.toTypedArray()
        try {
            // Dragon exceptions pass through unchanged; any other runtime failure from the
            // argument check is wrapped with the position of the function name.
            function.checkSubExprsDataType(subExprs)
        } catch (e: AbstractDragonException) {
            throw e
        } catch (e: RuntimeException) {
            throw DragonFunctionException(e.message ?: e.toString(), nameToken.position, e)
        }
        return FunctionExpr(function, subExprs, nameToken.position)
    }

    /**
     * 整数为 Long（超出范围为 BigDecimal），小数不超过 6 位时为 Decimal6f，否则为 BigDecimal
     */
    private fun parseNumber(number: String): Any {
        val dot = number.indexOf('.')
        if (dot < 0) return number.toLongOrNull() ?: BigDecimal(number)
        // More than six fraction digits go straight to BigDecimal; "10000000000000.5" fits the
        // scale but not the Decimal6f range, so the catch sends it to BigDecimal.
        if (number.length - dot - 1 <= Decimal6f.SCALE) {
            try {
                return Decimal6f.valueOf(number)
            } catch (e: IllegalArgumentException) {
                // 超出 Decimal6f 的范围
            }
        }
        return BigDecimal(number)
    }

    /**
     * 语法错误，消息中以 ^ 标出出错位置
     */
    private fun syntaxError(position: Int): DragonSyntaxException {
        // The caret goes before the offending character: an error at index 4 of "1 + * 2" shows "1
        // + ^* 2".
        val marked = text.substring(0, position) + "^" + text.substring(position)
        return DragonSyntaxException(DragonEngine.formatMessage(Res.ExpressionParserException_3, marked), position)
    }
}

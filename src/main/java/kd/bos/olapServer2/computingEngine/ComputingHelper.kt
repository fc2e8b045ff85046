/*
 * Classifies a computing expression string as needing full computation or not. isExistConst makes
 * two passes. The first walks the text, skipping value(...) arguments, and looks for an add or
 * subtract call whose argument is a decimal(...) or a bare signed integer. The second checks
 * whether the whole text is only space-separated tokens that are signed integers or decimal(...)
 * calls. Either hit yields "FULL" and anything else yields the empty string, which getComputeMode
 * maps to a ComputeMode.
 */
package kd.bos.olapServer2.computingEngine

class ComputingHelper {
    companion object {

        /**
         * Only the exact string "FULL" gives Full; every other result, including the empty string,
         * gives Default, so FullNull is never produced here.
         */
        fun getComputeMode(expression: String): ComputeMode {
            return if (isExistConst(expression) == "FULL") ComputeMode.Full else ComputeMode.Default
        }

        // Returns "FULL" when a constant is added/subtracted or the expression consists of constants only.
        fun isExistConst(expression: String): String {
            //D.MA(value(2315)), D.MA(123), D.MM(value(qty_good_order)*value(hoarding_day_order)), D.MA(value(qty_good_order)));
            // D.MAP(value(hoarding_day_order), value(qty_good_order))
            // D.MA(value(qty_basic_order_wms)+value(qty_good_basic_wms)-value(qty_bad_wms)-value(qty_part_order_wms))
            //CPV.MA(VALUE(A))'

            //含常量Decimal的情况处理
            run {
                // In the first pass i only moves forward, and keywords are matched
                // case-sensitively in lower case, so VALUE or ADD written in upper case is not
                // recognised.
                var i = 0
                while (i < expression.length) {
                    // On value, the cursor jumps past the keyword, any spaces and everything up to
                    // the closing ')', so digits inside value(2315) never count as a constant; any
                    // other 'v' still skips a parenthesised span that directly follows it.
                    if (expression[i] == 'v') {
                        if (i + "value".length - 1 < expression.length && expression[i + 1] == 'a' && expression[i + 2] == 'l' && expression[i + 3] == 'u' &&
                                expression[i + 4] == 'e') {
                            i += "value".length - 1
                        }
                        ++i
                        while (i < expression.length) {
                            if (expression[i] == ' ') {
                                ++i
                            } else {
                                break
                            }
                        }
                        if (expression[i] == '(') {
                            while (i < expression.length) {
                                if (expression[i] == ')') {
                                    break
                                } else {
                                    ++i
                                }
                            }
                        }
                        ++i
                        continue
                    } else if (expression[i] == '.') {
                        ++i
                        val moveStep: Int
                        // Worked case "x.add(5)": after the dot i is 2, and 2+3<8 holds. i then
                        // moves to '(' at index 5, the digit loop stops on ')' at index 7, and the
                        // method returns "FULL".
                        if (i + "add".length < expression.length && expression[i] == 'a' && expression[i + 1] == 'd' && expression[i + 2] == 'd') {
                            moveStep = "add".length
                        } else if (i + "subtract".length >= expression.length || expression[i] != 's' ||
                                expression[i + 1] != 'u' ||
                                expression[i + 2] != 'b' ||
                                expression[i + 3] != 't' ||
                                expression[i + 4] != 'r' ||
                                expression[i + 5] != 'a' ||
                                expression[i + 6] != 'c' ||
                                expression[i + 7] != 't') {
                            continue
                        } else {
                            moveStep = "subtract".length
                        }
                        i += moveStep
                        while (i < expression.length) {
                            if (expression[i] == ' ') {
                                ++i
                            } else {
                                break
                            }
                        }
                        // A method name not followed by '(' is treated as plain text, and scanning
                        // resumes.
                        if (expression[i] != '(') {
                            ++i
                            continue
                        }
                        ++i
                        // An argument that starts with decimal counts as a constant at once,
                        // without reading its contents.
                        if (i + "decimal".length < expression.length && expression[i] == 'd' && expression[i + 1] == 'e' && expression[i + 2] == 'c' &&
                                expression[i + 3] == 'i' &&
                                expression[i + 4] == 'm' && expression[i + 5] == 'a' &&
                                expression[i + 6] == 'l') {
                            return "FULL"
                        }

                        while (i < expression.length) {
                            if (expression[i] == ' ') {
                                ++i
                            } else {
                                break
                            }
                        }
                        if (expression[i] == '-' || expression[i] == '+') {
                            ++i
                        }
                        while (i < expression.length) {
                            if (expression[i] == ')') {
                                break
                            }

                            if (expression[i] in '0'..'9') {
                                ++i
                            } else {
                                break
                            }
                        }
                        while (i < expression.length) {
                            if (expression[i] == ' ') {
                                ++i
                            } else {
                                break
                            }
                        }
                        // Reaching ')' right after the optional sign, digits and spaces means the
                        // argument was a bare integer, as in add( -5 ), and an empty add() also
                        // qualifies; an argument such as value(x) stops the digit loop on 'v', and
                        // scanning continues one character past it.
                        if (expression[i] == ')') {
                            return "FULL"
                        }

                        ++i
                    } else {
                        ++i
                    }
                }
            }

            // sum(case when 1=2 then value(qty_lack_order) else 0 end)+ sum(case when 2=2 then  value(qty_lack_bf_order) else 0 end)
            var i = 0


            // In the second pass, the whole expression must consist of space-separated tokens,
            // each either a decimal(...) call or an optionally signed run of digits. "12 + 3"
            // passes because the lone '+' is taken as a sign, while "12+3" fails on the '+'.
            while (i < expression.length) {
                while (i < expression.length) {
                    if (expression[i] == ' ') {
                        ++i
                    } else {
                        break
                    }
                }
                // Only the letters of decimal plus one more character are checked; the cursor then
                // jumps eight positions, past the character taken as '(', and on past the first
                // ')'. For "decimal(1.5)" i goes 0 to 8, stops on ')' at 11, steps to 12 and
                // equals the length, so the result is "FULL".
                if (expression[i] == 'd' && i + "ecimal(".length < expression.length && expression[i + 1] == 'e' && expression[i + 2] == 'c' &&
                        expression[i + 3] == 'i' &&
                        expression[i + 4] == 'm' && expression[i + 5] == 'a' &&
                        expression[i + 6] == 'l') {
                    i += "decimal(".length
                    while (i < expression.length) {
                        if (expression[i] == ' ') {
                            ++i
                        } else {
                            break
                        }
                    }
                    while (i < expression.length) {
                        if (expression[i] == ')') {
                            break
                        } else {
                            ++i
                        }
                    }
                    ++i
                    while (i < expression.length) {
                        if (expression[i] == ' ') {
                            ++i
                        } else {
                            break
                        }
                    }
                } else {

                    if (expression[i] == '-' || expression[i] == '+') {
                        ++i
                    }
                    while (i < expression.length) {
                        if (expression[i] != ' ') {


                            if (expression[i] in '0'..'9') {
                                ++i
                            } else {
                                // Any other character, such as a letter from sum or value, means
                                // the expression is not made of constants only.
                                return ""
                            }
                        } else {
                            break
                        }
                    }
                    while (i < expression.length) {
                        if (expression[i] == ' ') {
                            ++i
                        } else {
                            break
                        }
                    }
                }
                if (i == expression.length) {
                    return "FULL"
                }
            }

            // An empty expression ends here, since the loops of both passes never run.
            return ""
        }
    }
}

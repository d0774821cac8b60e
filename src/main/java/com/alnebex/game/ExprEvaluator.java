/*
 * Evaluates the small script language used by game data: integer terms, array references,
 * arithmetic, comparisons and boolean conditions, plus packed 16-bit codes that index into
 * expression, value, row and text tables. evalCondition splits on '&' and '@' and hands each leaf
 * to evalComparison, which evaluates both sides with evalArithmetic, whose leaves go to
 * getIntValue. getIntValue reads and assignValue writes the shared tempValue and eventFlags, so a
 * value stored by one script line is seen by later lines. Unknown names print a message and yield
 * Integer.MAX_VALUE instead of throwing.
 */
package com.alnebex.game;

import java.util.Vector;

public final class ExprEvaluator {
    /**
     * Scratch register named "temp" in scripts; written by assignValue and read by getIntValue.
     */
    static int tempValue;
    /**
     * Script-visible "event" array; indexes must lie in 0 to 99, and stored values are truncated
     * to a byte.
     */
    static byte[] eventFlags = new byte[100];
    /**
     * Set on each pass of evalCondition's loop and read into a local before any recursive call,
     * since the recursion resets it.
     */
    private static boolean negateBool = false;
    /**
     * Shared like negateBool and reset on every pass of evalArithmetic's loop.
     */
    private static boolean negateArith = false;

    /**
     * Resolves one term: a decimal literal first, then name[index] with the index resolved
     * recursively, then the names temp, choice (any case) and money; anything else prints an error
     * and returns Integer.MAX_VALUE.
     */
    static int getIntValue(String text) {
        // Stays 1 for a "point" entry whose SaveData.isPurchased check is true, since that branch
        // only ever lowers it to 0.
        int value = 1;
        String trimmed = text.trim();

        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            String[] ref = splitArrayRef(trimmed);
            if(ref != null) {
                String arrayName = ref[0];
                // Nesting works, so "event[temp]" reads the flag whose index is the current
                // tempValue.
                int index = getIntValue(ref[1]);
                if(arrayName.equals("event")) {
                    // The byte is sign-extended, so a stored 200 reads back as -56.
                    value = eventFlags[index];
                } else if(arrayName.equals("point")) {
                    if(!SaveData.isPurchased(index)) {
                        value = 0;
                    }
                } else {
                    System.out.println("get array value error !!!   " + arrayName);
                    value = Integer.MAX_VALUE;
                }
            } else if(trimmed.equals("temp")) {
                value = tempValue;
            } else if(trimmed.toLowerCase().equals("choice")) {
                value = GameContext.menuSelection;
            } else if(trimmed.equals("money")) {
                value = GameScene.money;
            } else {
                System.out.println("get int value error !!!     " + text);
                value = Integer.MAX_VALUE;
            }
        }

        return value;
    }

    // The upper 3 bits of the code select how the lower 13 bits are interpreted.
    static int resolveValue(short code, String[] exprs, int[] values) {
        // The low 13 bits are an index or literal (0 to 8191); mode 0 evaluates exprs[index] as a
        // term, 4 reads values[index], 5 returns the literal, 6 its negation, and others
        // Integer.MAX_VALUE. Example: 0xC00A has mode 6 and low bits 10, giving -10.
        int value = code & 8191;
        switch(code >> 13 & 7) {
        case 0:
            value = getIntValue(exprs[value]);
            break;
        case 4:
            value = values[value];
            break;
        case 5:
            break;
        case 6:
            value = -value;
            break;
        default:
            value = Integer.MAX_VALUE;
            break;
        }
        return value;
    }

    /**
     * Evaluates expr with evalArithmetic and stores it into event[index] or temp; other array
     * names print an error and other plain targets are ignored. The target is not trimmed, unlike
     * terms read by getIntValue.
     */
    static void assignValue(String target, String expr) {
        String[] ref = splitArrayRef(target);
        int value = evalArithmetic(expr);
        if(ref != null) {
            String arrayName = ref[0];
            int index = getIntValue(ref[1]);
            if(arrayName.equals("event")) {
                // Truncates to a byte: assigning 300 stores 44.
                eventFlags[index] = (byte)value;
            } else {
                System.out.println("set array value error !!!    " + arrayName);
            }
        } else if(target.equals("temp")) {
            tempValue = evalArithmetic(expr);
        }

    }

    /**
     * Reads a packed condition code: mode 1 evaluates exprs[index] with evalCondition, mode 7 is a
     * constant that is true only for index 0, and every other mode is false.
     */
    static boolean evalFlag(short code, String[] exprs) {
        boolean result = false;
        int index = code & 8191;
        switch(code >> 13 & 7) {
        case 1:
            result = evalCondition(exprs[index]);
            break;
        case 7:
            if(index == 0) {
                result = true;
            }
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * 8191, the largest 13-bit index, means no row and yields null, so callers must handle a null
     * result.
     */
    static short[] getRow(short code, short[][] rows) {
        int index = code & 8191;
        return index == 8191?null:rows[index];
    }

    // Replaces "{int expr}" placeholders with their evaluated value.
    static String formatString(short code, String[] texts) {
        int index = code & 8191;
        if(index == 8191) {
            return "null";
        } else {
            String template = texts[index];
            StringBuffer out = new StringBuffer();
            StringBuffer placeholder = new StringBuffer();
            boolean literal = true;

            for(int pos = 0; pos < template.length(); ++pos) {
                char ch = template.charAt(pos);
                if(ch == '{') {
                    literal = false;
                } else if(ch == '}') {
                    // The body is split on spaces into a kind and an operand; an empty body, or an
                    // int body with no operand, makes the array access throw. Example: with money
                    // at 250, "Gold {int money}!" becomes "Gold 250!".
                    String[] parts = splitTokens(placeholder.toString(), " ");
                    if(parts[0].equals("int")) {
                        out.append(getIntValue(parts[1]));
                    } else if(parts[0].equals("str")) {
                        parts[1].trim();
                        // A str placeholder emits the fixed marker text; placeholders of any other
                        // kind emit nothing.
                        out.append("!!!error string!!!");
                    }

                    placeholder = new StringBuffer();
                    literal = true;
                } else if(literal) {
                    out.append(ch);
                } else {
                    placeholder.append(ch);
                }
            }

            return out.toString();
        }
    }

    // '!' negates, '&' is logical and, '@' is logical or.
    static boolean evalCondition(String expr) {
        boolean result = false;
        int opIndex;

        // Each pass strips leading '!' marks and one pair of parentheses wrapping the whole text,
        // then either splits at a top-level operator (leaving the loop) or evaluates a leaf; the
        // loop repeats while peeling wrappers such as "((a=1))".
        while(true) {
            expr = expr.substring(0, expr.length());
            negateBool = false;

            int bangCount = 0;
            while(bangCount < expr.length() && expr.charAt(bangCount) == '!') {
                ++bangCount;
            }

            // The scan checks whether the first '(' closes at the very end; if it closes earlier,
            // as in "(a=1)&b=2", the text is left as is.
            if(expr.charAt(bangCount) == '(') {
                int pos = bangCount + 1;
                int parenDepth = 1;

                while(true) {
                    if(pos >= expr.length()) {
                        // Marks cancel in pairs: "!!(x)" reduces to "x", while "!(x)" keeps its
                        // parentheses and sets the negate flag.
                        negateBool = bangCount % 2 != 0;
                        if(negateBool) {
                            expr = expr.substring(bangCount, expr.length());
                        } else {
                            expr = expr.substring(bangCount + 1, expr.length() - 1);
                        }
                        break;
                    }

                    char ch = expr.charAt(pos);
                    if(ch == '(') {
                        ++parenDepth;
                    } else if(ch == ')') {
                        --parenDepth;
                    }

                    if(parenDepth == 0 && pos < expr.length() - 1) {
                        break;
                    }

                    ++pos;
                }
            }

            boolean negate = negateBool;
            opIndex = -1;
            int depth = 0;

            for(int pos = 0; pos < expr.length(); ++pos) {
                char ch = expr.charAt(pos);
                if(ch == '(') {
                    ++depth;
                } else if(ch == ')') {
                    --depth;
                }

                if(pos > 0 && depth == 0 && (ch == '&' || ch == '@')) {
                    opIndex = pos;
                    break;
                }
            }

            if(opIndex != -1) {
                break;
            }

            boolean compound = false;
            for(int pos = 0; pos < expr.length(); ++pos) {
                char ch = expr.charAt(pos);
                if(ch == '&' || ch == '@' || ch == '(') {
                    compound = true;
                    break;
                }
            }

            // A negated group such as "(a&b)" is handed to the recursive call, which strips its
            // parentheses and splits it there.
            if(compound) {
                if(negate) {
                    return !evalCondition(expr);
                }
                continue;
            }

            if(negate) {
                return !evalComparison(expr);
            }

            return evalComparison(expr);
        }

        // Both sides are always evaluated and the split is at the first operator, so mixed chains
        // group to the right with '&' and '@' equal in rank: "false&true@true" is
        // false&(true@true), which is false.
        boolean left = evalCondition(expr.substring(0, opIndex));
        char op = expr.charAt(opIndex);
        boolean right = evalCondition(expr.substring(opIndex + 1, expr.length()));

        switch(op) {
        case '&':
            result = left && right;
            break;
        case '@':
            result = left || right;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Splits text at each occurrence of separator, trims every piece and drops empty ones, so "1,
     * 2,,3" split on "," gives {"1","2","3"}. The next search starts one character after each
     * match.
     */
    static String[] splitTokens(String text, String separator) {
        boolean done = false;
        Vector<String> tokens = new Vector<>();
        int start = 0;

        while(!done) {
            int end = text.indexOf(separator, start);
            if(end == -1) {
                end = text.length();
                done = true;
            }

            String token = text.substring(start, end > 0 && text.charAt(end - 1) == '\r' ? end - 1 : end).trim();
            if(!token.equals("")) {
                tokens.addElement(token);
            }

            start = end + 1;
        }

        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Only "true", "false" and "KEY_OK" are recognised; KEY_OK reports GameContext.busy, and any
     * other text is false.
     */
    private static boolean parseBoolean(String text) {
        text = text.trim();
        if(text.equals("true")) {
            return true;
        } else if(text.equals("false")) {
            return false;
        } else {
            return !text.equals("KEY_OK")?false:GameContext.busy;
        }
    }

    /**
     * Parses each token as a byte, so "3,-1,7" with "," gives {3,-1,7}; a token that is not
     * numeric or lies outside -128 to 127 throws NumberFormatException.
     */
    static byte[] parseBytes(String text, String separator) {
        String[] tokens = splitTokens(text, separator);
        byte[] values = new byte[tokens.length];
        for(int i = 0; i < values.length; ++i) {
            values[i] = Byte.parseByte(tokens[i]);
        }
        return values;
    }

    // Splits "name[index]" into {name, index}; returns null when there is no '['.
    private static String[] splitArrayRef(String text) {
        int bracket = text.indexOf("[");
        String[] parts;
        if(bracket == -1) {
            parts = null;
        } else {
            parts = new String[2];
            parts[0] = text.substring(0, bracket);
            parts[1] = text.substring(bracket + 1, text.indexOf("]"));
        }
        return parts;
    }

    static short[] parseShorts(String text, String separator) {
        String[] tokens = splitTokens(text, separator);
        short[] values = new short[tokens.length];
        for(int i = 0; i < values.length; ++i) {
            values[i] = Short.parseShort(tokens[i]);
        }
        return values;
    }

    // '~' means "not equal"; a leading '!' negates a plain boolean.
    private static boolean evalComparison(String expr) {
        boolean result = true;
        int opIndex = -1;

        // The last of '<', '=', '>' and '~' is the operator; everything before it is the left
        // operand.
        for(int pos = 0; pos < expr.length(); ++pos) {
            char ch = expr.charAt(pos);
            if(ch == '>' || ch == '<' || ch == '=' || ch == '~') {
                opIndex = pos;
            }
        }

        if(opIndex == -1) {
            // With no operator the text is a boolean word; "!true" gives false and "!false" gives
            // true.
            if(expr.indexOf('!') != -1) {
                if(parseBoolean(expr.substring(1, expr.length()))) {
                    result = false;
                }
            } else {
                result = parseBoolean(expr);
            }
        } else {
            String left = expr.substring(0, opIndex);
            String right = expr.substring(opIndex + 1, expr.length());
            switch(expr.charAt(opIndex)) {
            case '<':
                // Each case starts from result true and clears it when the relation fails, so
                // "3<5" stays true and "5<5" becomes false.
                if(evalArithmetic(left) >= evalArithmetic(right)) {
                    result = false;
                }
                break;
            case '=':
                if(evalArithmetic(left) != evalArithmetic(right)) {
                    result = false;
                }
                break;
            case '>':
                result = evalArithmetic(left) > evalArithmetic(right);
                break;
            case '~':
                if(evalArithmetic(left) == evalArithmetic(right)) {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
            }
        }

        return result;
    }

    // A leading '^' negates the following term.
    private static int evalArithmetic(String expr) {
        int result = 0;
        int opIndex;

        // Mirrors evalCondition's loop with '^' for negation, but any number of carets negates
        // once: "^^5" is -5, whereas "!!" marks cancel.
        while(true) {
            expr = expr.substring(0, expr.length());
            negateArith = false;

            int caretCount = 0;
            while(caretCount < expr.length() && expr.charAt(caretCount) == '^') {
                ++caretCount;
                negateArith = true;
            }

            if(expr.charAt(caretCount) == '(') {
                int pos = caretCount + 1;
                int parenDepth = 1;

                while(true) {
                    if(pos >= expr.length()) {
                        if(negateArith) {
                            expr = expr.substring(caretCount, expr.length());
                        } else {
                            expr = expr.substring(caretCount + 1, expr.length() - 1);
                        }
                        break;
                    }

                    char ch = expr.charAt(pos);
                    if(ch == '(') {
                        ++parenDepth;
                    } else if(ch == ')') {
                        --parenDepth;
                    }

                    if(parenDepth == 0 && pos < expr.length() - 1) {
                        break;
                    }

                    ++pos;
                }
            } else if(negateArith) {
                // So "^3+4" becomes "3+4" here and evaluates as -3+4, giving 1.
                expr = expr.substring(caretCount, expr.length());
            }

            boolean negate = negateArith;
            opIndex = -1;
            int depth = 0;

            for(int pos = 0; pos < expr.length(); ++pos) {
                char ch = expr.charAt(pos);
                if(ch == '(') {
                    ++depth;
                } else if(ch == ')') {
                    --depth;
                }

                // The split is at the last '+' or '-', else at the last '*', '/' or '%', so the
                // operators go left to right and '*', '/' and '%' bind first.
                if(depth == 0 && (ch == '+' || ch == '-' || (ch == '*' || ch == '/' || ch == '%')
                        && (opIndex == -1 || "*/%".indexOf(expr.charAt(opIndex)) != -1))) {
                    opIndex = pos;
                }
            }

            // With "2+3*4" the split is at '+', giving 2+12 = 14; with "10-3-2" it is at the
            // second '-', giving (10-3)-2 = 5. A top-level '-' is always a split point, so
            // negative terms are written with '^'.
            if(opIndex != -1) {
                break;
            }

            boolean compound = false;
            for(int pos = 0; pos < expr.length(); ++pos) {
                char ch = expr.charAt(pos);
                if(ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^' || ch == '(') {
                    compound = true;
                    break;
                }
            }

            if(!compound) {
                // An unknown name gives Integer.MAX_VALUE, which then wraps in arithmetic: "foo+1"
                // yields Integer.MIN_VALUE.
                return negate ? -getIntValue(expr) : getIntValue(expr);
            }

            // A negated whole group such as "^(2+3)" is evaluated inside the recursion and
            // negated, giving -5.
            if(negate) {
                return -evalArithmetic(expr);
            }
        }

        // A caret stripped from a plain first term goes back on the left side, which holds it.
        int left = evalArithmetic((negateArith ? "^" : "") + expr.substring(0, opIndex));
        char op = expr.charAt(opIndex);
        int right = evalArithmetic(expr.substring(opIndex + 1, expr.length()));

        // Division and '%' truncate toward zero as Java int operations do, so "7/2" is 3 and
        // "^7%3" is -1; a zero divisor throws ArithmeticException.
        switch(op) {
        case '%':
            result = left % right;
            break;
        case '*':
            result = left * right;
            break;
        case '+':
            result = left + right;
            break;
        case '-':
            result = left - right;
            break;
        case '/':
            result = left / right;
            break;
        default:
            break;
        }

        return result;
    }
}

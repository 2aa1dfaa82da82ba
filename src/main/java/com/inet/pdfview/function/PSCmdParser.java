package com.inet.pdfview.function;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.function.cmds.PSCmd;
import com.inet.pdfview.function.cmds.PSExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * parser of all postscript comands
 *
 */
public class PSCmdParser {
    /**
     * data source string
     */
    private byte[] psString;

    /**
     * parse position
     */
    private int position;

    /**
     * true after the opening brace of the whole function was read
     */
    private boolean runs;

    /**
     * Stack of nested expressions
     */
    private Stack<PSExpression> expressionStack = new Stack<>();

    /**
     * current open expression
     */
    private PSExpression currentExpression;

    /**
     * list of all parsed expressions. expression in this list can be addressed
     * by index
     */
    @Nullable
    private List<PSExpression> expressionList;

    /**
     * create a parser.
     *
     * @param psString
     *            string to parse
     */
    PSCmdParser(byte[] psString) {
        this.psString = psString;
    }

    /**
     * parse the string.
     *
     * @return list of commands which represent all operators, numbers and
     *         expressions of the string
     * @throws IllegalStateException
     *             if the string contains an invalid token
     */
    List<PSCmd> parse() throws IllegalStateException {
        List<PSCmd> listOfCmd = new ArrayList<PSCmd>();

        // numbers and expression indexes are collected here and passed to the
        // next operator
        List<Double> argList = new ArrayList<Double>();
        boolean doParse = true;
        while (doParse && position < psString.length) {
            Token token = nextToken();
            switch (token.type) {
            case Token.EOS:
                doParse = false;
                break;
            case Token.BRCB:
                // Only braces after the first open an expression; the first one just marks the
                // start of the function body.
                if (runs) {
                    if (currentExpression != null) {
                        // A brace inside an open expression nests: the outer one is saved here and
                        // restored at the matching closing brace.
                        expressionStack.push(currentExpression);
                    } else {
                        if (expressionList == null) {
                            expressionList = new ArrayList<PSExpression>();
                        }
                    }
                    // The new expression's index is its position in expressionList, taken before
                    // the add, so getExpression(index) returns it later.
                    currentExpression = new PSExpression(argList, this, expressionList.size());
                    expressionList.add(currentExpression);
                } else {
                    runs = true;
                }
                break;
            case Token.BRCE:
                if (currentExpression != null) {
                    int expressionIndex = currentExpression.getIndex();
                    if (expressionStack.isEmpty()) {
                        // all nested expressions are closed
                        // put expressionIndex to arguments and current
                        // expression and reference to null
                        if (argList == null) {
                            argList = new ArrayList<>();
                        }
                        // An outermost expression is passed on as its index, like a number, to the
                        // next operator. Example: { {1} {2} ifelse } makes expressions 0 and 1,
                        // and ifelse receives the arguments [0.0, 1.0].
                        argList.add(Double.valueOf(expressionIndex));
                        currentExpression = null;
                    } else {
                        // An inner expression closes: the outer one becomes current again and
                        // receives the inner index as a NUM token.
                        currentExpression = expressionStack.pop();
                        Token expressiontoken = new Token();
                        expressiontoken.type = Token.NUM;
                        expressiontoken.value = expressionIndex;
                        currentExpression.addToken(expressiontoken);
                    }
                } else {
                    // closing brace of the whole function: remaining arguments
                    // are passed through by an identity command and parsing ends
                    if (argList != null && argList.size() != 0) {
                        PSCmd cmd = PSCmd.getCmd("IDTY", Token.CMD, argList, this);
                        listOfCmd.add(cmd);
                        argList = null;
                        doParse = false;
                    }
                }
                break;
            default:
                // Inside an expression numbers and operators are stored, not executed.
                if (currentExpression != null) {
                    // if a expression is opened, all tokens have to be
                    // added to its token list
                    currentExpression.addToken(token);
                } else {
                    // proceed non expression tokens
                    argList = proceedToken(token, listOfCmd, argList);
                }
                break;
            }
        }
        return listOfCmd;
    }

    /**
     * process a single token as return by {@link #nextToken()}.
     *
     * @param token
     *            token to process
     * @param listOfCmd
     *            list of all cmds
     * @param argList
     *            argument list which is added to next command
     * @return next argument list
     */
    List<Double> proceedToken(Token token, List<PSCmd> listOfCmd, List<Double> argList) {
        switch (token.type) {
        case Token.CMD: {
            if (currentExpression != null) {
                currentExpression.addToken(token);
            } else {
                // The collected numbers become this command's own arguments; returning null makes
                // the next number start a fresh list.
                PSCmd cmd = PSCmd.getCmd(token.name, token.type, argList, this);
                listOfCmd.add(cmd);
                argList = null;
            }
            break;
        }
        case Token.NUM:
            if (argList == null) {
                argList = new ArrayList<>();
            }
            argList.add(Double.valueOf(token.value));
            break;
        default:
            break;
        }
        return argList;
    }

    /**
     * process a single token as return by {@link #nextToken()} by adding them
     * directly to given input.
     *
     * @param token
     *            token to process
     * @param inputData
     *            values next argument list
     * @return modified values
     */
    public List<Double> interpretToken(Token token, List<Double> inputData) {
        switch (token.type) {
        case Token.CMD: {
            // The input becomes the command's stored arguments and exec(null) copies them into a
            // new list, which then replaces inputData.
            PSCmd cmd = PSCmd.getCmd(token.name, token.type, inputData, this);
            inputData = cmd.exec(null);
            break;
        }
        case Token.NUM:
            if (inputData == null) {
                inputData = new ArrayList<>();
            }
            inputData.add(Double.valueOf(token.value));
            break;
        default:
            break;
        }
        return inputData;
    }

    /**
     * get next token from string
     *
     * @return token
     */
    private Token nextToken() {
        int ch;
        Token token = new Token();

        // skip white space characters
        while (position < psString.length && PDFFile.isWhiteSpace(psString[position])) {
            position++;
        }
        if (position >= psString.length) {
            token.type = Token.EOS;
            return token;
        }
        ch = psString[position++];
        while (Character.isWhitespace(ch)) {
            if (position < psString.length) {
                ch = psString[position++];
            }
        }
        // ignore comments
        while (ch == '%') {
            StringBuffer comment = new StringBuffer();
            while (position < psString.length && ch != '\n' && ch != '\r') {
                comment.append((char) ch);
                ch = psString[position++];
            }
            while (position < psString.length && PDFFile.isWhiteSpace((byte) ch)) {
                ch = psString[position++];
            }
        }
        // read next token
        if (ch == '.' || ch == '-' || (ch >= 0x30 && ch <= 0x39)) {
            // Step back so readNum sees the first character again, including a sign or a dot.
            position--;
            // read number
            token.type = Token.NUM;
            token.value = readNum();
        } else if (ch >= 'a' && ch <= 'z') {
            // read name
            token.type = Token.CMD;
            token.name = readName();
        } else if (ch == '}') {
            token.type = Token.BRCE;
        } else if (ch == '{') {
            token.type = Token.BRCB;
        } else {
            // Any other character, such as an upper case letter or a delimiter other than braces,
            // stops parsing with an exception.
            throw new IllegalStateException("EOF not found");
        }
        return token;
    }

    /**
     * a token of a postscript string can be: an operator like "sub", a number
     * (double or integer value) or a brace of a sub-expression.
     *
     */
    public static class Token {
        /**
         * operator name, e.g "sub"
         */
        public static final int CMD = 0x02;

        /**
         * number as double or integer
         */
        public static final int NUM = 0x03;

        /**
         * end of sub expressions
         */
        public static final int BRCE = 0x04;

        /**
         * begin of sub expressions
         */
        public static final int BRCB = 0x05;

        /**
         * end of script
         */
        public static final int EOS = 0x06;

        /**
         * type of token
         */
        public int type;

        /**
         * name of token
         */
        public String name;

        /**
         * value of token
         */
        public double value;
    }

    /**
     * read a double or integer value. It can be typed as: 1 , 0.5, -1.0, .5.
     * A sign is only allowed as first character.
     *
     * @return double value of the number
     */
    private double readNum() {
        int ch = psString[position++];
        boolean neg = ch == '-';
        // A leading dot starts the fraction at once, so .5 gives 0.5.
        boolean withDot = ch == '.';
        double dotmult = withDot ? 0.1 : 1.0;
        double value = ch >= 0x30 && ch <= 0x39 ? ch - 0x30 : 0.0;
        while (true) {
            ch = psString[position++];
            // Only the first dot counts; a second dot ends the number, so 1.2.3 reads 1.2 and then
            // .3 as the next number.
            if (ch == '.' && !withDot) {
                withDot = true;
                dotmult = 0.1;
                continue;
            }
            if (ch >= 0x30 && ch <= 0x39) {
                int val = ch - 0x30;
                if (withDot) {
                    // Each fraction digit weighs a tenth of the previous one: -.25 is 0.2 + 0.05,
                    // negated at the end to -0.25.
                    value += dotmult * val;
                    dotmult *= 0.1;
                } else {
                    value *= 10;
                    value += val;
                }
            } else {
                // The byte that ends the number is left for the next token; a minus ends it too,
                // so 1-2 reads 1 and then -2.
                position--;
                break;
            }
        }
        if (neg) {
            value = -value;
        }
        return value;
    }

    /**
     * read a name. All characters from a to z
     *
     * @return name
     */
    private String readName() {
        // nextToken has already consumed the first letter.
        int start = position - 1;
        byte ch;
        while (position < psString.length) {
            ch = psString[position++];
            // A name ends at the first byte outside a to z, so add1 reads add followed by the
            // number 1.
            if (ch < 'a' || ch > 'z') {
                position--;
                break;
            }
        }
        return new String(psString, start, position - start);
    }

    /**
     * The index is the one assigned when the expression was opened in parse.
     */
    public PSExpression getExpression(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= expressionList.size()) {
            throw new IndexOutOfBoundsException("invalid index of ps expression " + index);
        }
        return expressionList.get(index);
    }

}

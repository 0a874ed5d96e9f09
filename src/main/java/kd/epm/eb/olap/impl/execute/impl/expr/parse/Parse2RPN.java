/*
 * Turns a formula string into a token list in reverse Polish order using two stacks, then hands
 * that list to MbgExprParse to build an expression tree. parse() alternates between term(), which
 * reads one operand token and classifies it in readString, and readOperation(), which consumes an
 * operator or parenthesis and places it by priority through pushCheck2S2. The operand list is the
 * output: operands are appended as they are read, and operators move into it from the operator
 * stack when a new operator does not outrank them, when a ')' arrives or when input ends. Function
 * arguments such as those of @SumRange or @Parent are parsed by fresh nested instances. Callers
 * must run parse() before getTokens() or getExpr().
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.ParseUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.MbgExprParse;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.EqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LeftParentheses;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.ModOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubOper;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.ConditionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.FunctionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.LogicProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.MemberProxy;

import org.apache.commons.lang3.StringUtils;

public final class Parse2RPN implements IParseExpr {

    /**
     * Holds the trimmed formula; it is set only when the input is not blank.
     */
    private String formulaStr = null;
    /**
     * Index of the next character getChar() will read, so the character in look sits at point - 1;
     * dealNegativeNumber relies on this to rewind.
     */
    private int point = 0;
    private int length = 0;
    /**
     * Current lookahead character, already converted from full width to half width; STACK_OPERATOR
     * here means the input is used up.
     */
    private char look;
    /**
     * Output in reverse Polish order: operand expressions appended by add() and operators pushed
     * on top both land at the end of this one list, which getTokens() returns.
     */
    private List operand = new Stack();
    /**
     * Pending operators and '(' markers not yet placed in the output; only AbstractOper instances
     * are pushed here.
     */
    private List operator = new Stack();

    /**
     * Sentinel stored in look once point reaches length; every read loop stops on it.
     */
    private static final char STACK_OPERATOR = (char) 0;
    private static final char TAB = (char) 9;
    private static final char ENTER = (char) 13;
    private static final char LINE_FEED = (char) 10;
    private static final char WHITE = (char) 32;
    /**
     * This is '@', counted as alphanumeric so that tokens beginning with it, as the function calls
     * checked in readString do, are read whole by getAlphanumeric.
     */
    private static final char FUNCTION_OPERATOR = (char) 64;

    /**
     * Characters that end a top-level token and are dispatched by readOperation; parentheses are
     * tested separately in parse(), and '%', '&' and '|' are not listed, so they stay inside the
     * token being read.
     */
    private static final char[] OPERATIONS = {'+', '-', '*', '/', '=', '<', '>'};

    /**
     * Null or blank input throws at once through Expected; otherwise only the trimmed text is
     * kept, so leading and trailing whitespace never reaches the scanner.
     */
    public Parse2RPN(String formulaStr) throws ParseException {
        if (formulaStr == null || formulaStr.trim().length() == 0) {
            Expected(" formulaStr is null!");
        } else {
            this.formulaStr = formulaStr.trim();
            point = 0;
            length = this.formulaStr.length();
        }
    }

    /**
     * Example: for "(a+b)" the '(' marker is pushed, a's operand is appended, '+' is stacked above
     * the marker, b's operand is appended, and ')' moves '+' to the output and drops the marker,
     * giving a, b, '+'.
     */
    @Override
    public void parse() throws ParseException {
        // point is not reset here, so a second parse() on the same instance reads nothing and
        // leaves the tokens as they were.
        init();
        // Each pass reads at most one operand and one operator; the loop ends only once getChar
        // has reached the end of the text.
        while (look != STACK_OPERATOR) {
            term();
            // After a term, anything left that is not an operator, a parenthesis or the end is a
            // syntax error; a term that read nothing, as at a leading '(' or '-', simply lets that
            // character be handled here.
            if (isOperation(look) || (look == '(') || (look == ')')) {
                readOperation(look);
            } else if (look != STACK_OPERATOR) {
                throw new ParseException("parse error : " + look);
            }
        }
        // Remaining operators go out in stack order, so the most recently pushed is applied first;
        // an unmatched '(' marker is moved into the output here as well.
        pushS22S1();
    }

    @Override
    public List getTokens() {
        return this.operand;
    }

    /**
     * Builds the expression tree from the token list, so parse() must have filled it first; the
     * nested parsers in parseSumRangeFun and its siblings check the concrete type this returns.
     */
    @Override
    public IExpress getExpr() throws ParseException {
        MbgExprParse parser = new MbgExprParse(getTokens());
        return parser.parse();
    }

    private void init() {
        getChar();
    }

    /**
     * Advances one character, leaving point one past it; the end branch returns before toDBC, so
     * the sentinel is never converted.
     */
    private void getChar() {
        if (point == length) {
            look = STACK_OPERATOR;
            return;
        } else {
            look = formulaStr.charAt(point++);
        }
        look = ParseUtils.toDBC(look); // 全角转换为半角,中文不受影响
    }

    /**
     * Consumes the expected character and any whitespace after it; any other character throws, so
     * callers use it both to advance and to assert what they are on.
     */
    private void match(char x) throws ParseException {
        if (look != x) {
            Expected("" + x + "");
        } else {
            getChar();
            SkipWhite();
        }
    }

    /**
     * Always throws, so code after a call to it is not reached; the branches in readString that
     * test for a null result rely on this.
     */
    private void Expected(String c) throws ParseException {
        throw new ParseException(" cannot Parse, sorry : " + c);
    }

    private boolean IsAlpha(char c) {
        return Character.isLetter(c);
    }

    private boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    /**
     * Only digits, '.' and '%' pass the character filter, then checkNumeric confirms the shape:
     * "12.5%" is accepted, while "1.2.3" passes the filter but fails parsing.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.trim().length() == 0)
            return (false);
        int strLength = str.length();
        for (int i = 0; i < strLength; i++) {
            char ch = str.charAt(i);
            if ((false == isDigit(ch)) && ('.' != ch) && ('%' != ch))
                return (false);
        }
        return (checkNumeric(str));
    }

    private boolean checkNumeric(String str) {
        if (str != null) {
            try {
                // A single trailing percent sign is dropped before parsing, so "12.5%" is checked
                // as "12.5"; a '%' anywhere else makes Double.parseDouble fail.
                if (str.endsWith("%")) {
                    str = str.substring(0, str.length() - 1);
                }
                Double.parseDouble(str);
                return (true);
            } catch (Exception e) {
                return (false); // not a numeric value
            }
        }
        return (false);
    }

    private boolean isAlphanumeric(char c) {
        return (IsAlpha(c) || isDigit(c) || (c == FUNCTION_OPERATOR));
    }

    private boolean isOperation(char c) {
        for (char op : OPERATIONS) {
            if (op == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the whole trimmed token with "&", "<>" or "|"; text that merely contains one of
     * them is not treated as a logic operator here.
     */
    private boolean isLogicOper(String c) {
        String trimmed = c.trim();
        return (isAnd(trimmed) || isNot(trimmed) || isOr(trimmed));
    }

    private boolean isAnd(String c) {
        if ("&".equalsIgnoreCase(c)) {
            return true;
        }
        return false;
    }

    private void and() throws ParseException {
        pushCheck2S2(new AndOper());
    }

    /**
     * "<>" matches here only as a whole token from readString; the same characters met by
     * readOperation become a NotEqualOper through lessThan instead.
     */
    private boolean isNot(String c) {
        if ("<>".equalsIgnoreCase(c)) {
            return true;
        }
        return false;
    }

    private void not() throws ParseException {
        pushCheck2S2(new NotOper());
    }

    private boolean isOr(String c) {
        if ("|".equalsIgnoreCase(c)) {
            return true;
        }
        return false;
    }

    private void or() throws ParseException {
        pushCheck2S2(new OrOper());
    }

    private boolean IsWhite(char c) {
        return ((c == WHITE) || (c == TAB) || (c == ENTER) || (c == LINE_FEED));
    }

    /**
     * Called after each token and operator so whitespace between tokens is dropped; inside
     * getAlphanumeric a top-level space instead ends the token.
     */
    private void SkipWhite() {
        while (IsWhite(look)) {
            getChar();
        }
    }

    /**
     * Pushes without comparing priorities, which is how a '(' marker is always placed on top as a
     * barrier.
     */
    private void push2S2(AbstractOper oper) {
        ((Stack) operator).push(oper);
    }

    /**
     * Places a new operator shunting-yard style: earlier operators the new one does not outrank,
     * per comparePRI, move to the output, stopping at a '(' marker or at a lower-priority
     * operator, and the new one is then stacked.
     */
    private void pushCheck2S2(AbstractOper oper) {
        AbstractOper tmpoper = null;
        if (!operator.isEmpty()) {
            tmpoper = null;
            while (!operator.isEmpty()) {
                // Each popped operator is either put back beneath the new one (a barrier or lower
                // priority) or sent to the output, where it will be applied before the new one.
                tmpoper = (AbstractOper) ((Stack) operator).pop();
                // SID 1 marks a left parenthesis
                if (tmpoper.getSID() == OperationType.LEFT_PARENTHESES_OP) {
                    ((Stack) operator).push(tmpoper);
                    ((Stack) operator).push(oper);
                    break;
                } else if (OperationType.comparePRI(oper.getSID(), tmpoper.getSID()) > 0) { // new oper has higher priority than the previous one
                    ((Stack) operator).push(tmpoper);
                    ((Stack) operator).push(oper);
                    break;
                } else {
                    ((Stack) operand).push(tmpoper);
                }
            }
            // The stack is empty here only when every earlier operator went to the output; after a
            // break the new operator is already pushed, so it is never added twice.
            if (operator.isEmpty()) {
                ((Stack) operator).push(oper);
            }
        } else {
            ((Stack) operator).push(oper);
        }
    }

    private void pushS22S1() {
        AbstractOper tmpoper = null;
        while (!operator.isEmpty()) {
            tmpoper = (AbstractOper) ((Stack) operator).pop();
            ((Stack) operand).push(tmpoper);
        }
    }

    /**
     * Operators pushed since the matching '(' go to the output in stack order and the marker
     * itself is discarded; with no marker on the stack the whole stack is flushed and no error is
     * raised.
     */
    private void pushS22S1ByRightP() {
        AbstractOper tmpoper = null;
        while (!operator.isEmpty()) {
            tmpoper = (AbstractOper) ((Stack) operator).pop();
            // stop at the matching left parenthesis
            if (OperationType.LEFT_PARENTHESES_OP == tmpoper.getSID()) {
                break;
            } else {
                ((Stack) operand).push(tmpoper);
            }
        }
    }

    /**
     * Each operator method consumes its character with match, which also skips following
     * whitespace, and then places the operator by priority.
     */
    private void add() throws ParseException {
        match('+');
        pushCheck2S2(new AddOper());
    }

    private void sub() throws ParseException {
        match('-');
        pushCheck2S2(new SubOper());
    }

    private void div() throws ParseException {
        match('/');
        pushCheck2S2(new DivOper());
    }

    private void mod() throws ParseException {
        match('%');
        pushCheck2S2(new ModOper());
    }

    private void multiply() throws ParseException {
        match('*');
        pushCheck2S2(new MultiplyOper());
    }

    /**
     * '=' followed by '=' becomes EqualOper, otherwise AssignmentOper; because match skips
     * whitespace, "= =" is also read as EqualOper.
     */
    private void assignment() throws ParseException {
        match('=');
        if (look == '=') {
            equalOper();
        } else {
            pushCheck2S2(new AssignmentOper());
        }
    }

    private void equalOper() throws ParseException {
        match('=');
        pushCheck2S2(new EqualOper());
    }

    /**
     * The marker bypasses the priority check so that operators inside the parentheses stay apart
     * from those outside until rightParentheses removes it.
     */
    private void leftParentheses() throws ParseException {
        match('(');
        push2S2(new LeftParentheses());
    }

    private void rightParentheses() throws ParseException {
        match(')');
        pushS22S1ByRightP();
    }

    /**
     * Shared buffer for readNumber, getMemberNumberString and getAlphanumeric; each clears it on
     * entry and returns its text before another of them runs, so no content carries over between
     * tokens.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Reads digits and dots starting at look and is used by dealNegativeNumber for the part after
     * '-'. End of input throws KDBizException, a non-digit start throws ParseException, and no
     * whitespace is skipped afterwards.
     */
    private String readNumber() throws ParseException {
        if (look == STACK_OPERATOR) {
            throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
        }

        if (!isDigit(look)) {
            Expected(" read Number error!");
        }
        sb.setLength(0);
        while (isDigit(look) || look == '.') {
            sb.append(look);
            getChar();
        }
        return (sb.toString());
    }

    /**
     * Classifies a raw token and either appends an expression to the output or, for "&", "<>" and
     * "|", places a logic operator. The checks run in a fixed order and the first match wins, so a
     * token accepted by the condition, logic or member proxies is never tested as a number, and
     * the dedicated @ parsers run before the generic isFunction test. Anything unmatched becomes a
     * StringExpr of the trimmed text.
     */
    private void readString(String str) throws ParseException {
        if (isCondition(str)) {
            IfExpr expr = checkHasCondition(str);
            if (expr == null) {
                Expected(" error condition!" + str);
            }
            operand.add(expr);
        } else if (isLogic(str)) {
            BinaryExpr expr = checkHasLogic(str);
            if (expr == null) {
                Expected(" error logic!" + str);
            }
            operand.add(expr);
        } else if (isMember(str)) {
            MdxMemberExpr expr = checkHasMember(str);
            if (expr == null) {
                Expected(" error member!" + str);
            }
            operand.add(expr);
        } else if (isLogicOper(str)) {
            if (isAnd(str)) {
                and();
            } else if (isNot(str)) {
                not();
            } else if (isOr(str)) {
                or();
            }
        } else if (isNumeric(str)) {
            operand.add(new NumberExpr(str));
        } else if (isRoundFunction(str)) {
            OtherFun otherFun = checkHasFunctionExpr(str);
            if (otherFun == null) {
                Expected(" error Function!" + str);
            }
            operand.add(otherFun);
        } else if (isSumRangeFun(str)) {
            SumFun sumFun = parseSumRangeFun(str);
            operand.add(sumFun);
        } else if (isAttributeFun(str)) {
            AttributeFun attributeExpr = parseAttributeFun(str);
            operand.add(attributeExpr);
        } else if (isSiblingFun(str)) {
            SiblingFun siblingExpr = parseSiblingFun(str);
            operand.add(siblingExpr);
        } else if (isRelativeFun(str)) {
            RelativeFun relativeFun = parseRelativeFun(str);
            operand.add(relativeFun);
        } else if (isParentFun(str)) {
            ParentFun parentExpr = parseParentFun(str);
            operand.add(parentExpr);
        } else if (isCurrMBR(str)) {
            CurrentMemberFun currentMemberFun = parseCurrMBRFun(str);
            operand.add(currentMemberFun);
        } else if (isFunction(str)) {
            OtherFun otherFun = checkHasFunctionExpr(str);
            if (otherFun == null) {
                Expected(" error Function!" + str);
            }
            operand.add(otherFun);
        } else {
            operand.add(new StringExpr(str.trim()));
        }
    }

    private CurrentMemberFun parseCurrMBRFun(String parseStr) {
        CurrentMemberFun currentMemberFun = new CurrentMemberFun();
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        currentMemberFun.setFunKey(funKey);
        String dimNumber = parseStr.substring(firstIndex + 1, lastIndex);
        currentMemberFun.setDimNumber(dimNumber);
        return currentMemberFun;
    }

    /**
     * Splits the arguments at the first comma: the first part must be a member reference, and the
     * rest up to the last ')' must parse on its own to a SetFun. Because only the first comma
     * splits, the set argument may contain further commas.
     */
    private SumFun parseSumRangeFun(String parseStr) {
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        SumFun sumFun = new SumFun();
        String memNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
        if (!MemberProxy.isMember(memNumber)) {
            throw new KDBizException(ParseExceptionCatcher.loadSumParam1Error());
        }
        // Drops the first five characters and the last one, so "MBR:[Acc1]" becomes "Acc1".
        memNumber = memNumber.substring(5, memNumber.length() - 1); // MBR:[ ... ]
        sumFun.setMemberExpr(new MdxMemberExpr(memNumber));
        String members = parseStr.substring(firstParamIndex + 1, lastIndex);
        if (StringUtils.isBlank(members)) {
            throw new KDBizException(ParseExceptionCatcher.loadSumParam2Error());
        }
        // A fresh instance parses the argument so its tokens and operators stay separate from this
        // instance's stacks.
        Parse2RPN parse = new Parse2RPN(members);
        parse.parse();
        IExpress expr = parse.getExpr();
        if (expr instanceof SetFun) {
            sumFun.setSetExpr((SetFun) expr);
        } else {
            throw new KDBizException(ParseExceptionCatcher.loadSumParam2Error());
        }
        return sumFun;
    }

    private AttributeFun parseAttributeFun(String parseStr) {
        AttributeFun attributeExpr = new AttributeFun();
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        // This is the second comma counted from the end; with fewer than three commas the slices
        // below become empty or negative and an exception is thrown.
        int lastSecondParamIndex = StringUtils.lastOrdinalIndexOf(parseStr, ",", 2);
        int lastParamIndex = parseStr.lastIndexOf(',');

        String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
        String setFunStr = parseStr.substring(firstParamIndex + 1, lastSecondParamIndex);
        String attribute = parseStr.substring(lastSecondParamIndex + 1, lastParamIndex);
        String attributeValue = parseStr.substring(lastParamIndex + 1, lastIndex);
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        attributeExpr.setFunKey(funKey);
        attributeExpr.setDimNumber(dimNumber);

        // A set written with the literal prefix "RangeMemberSetFun" is not parsed; a
        // RangeMemberSetFun is built from this call's funKey and dimension instead, and any other
        // set text must parse to a SetFun.
        if (!setFunStr.startsWith("RangeMemberSetFun")) {
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if (expr instanceof SetFun) {
                attributeExpr.setSetExpr((SetFun) expr);
            } else {
                throw new KDBizException(ParseExceptionCatcher.loadAttributeParam2Error());
            }
        } else {
            RangeMemberSetFun setFun = new RangeMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            attributeExpr.setSetExpr(setFun);
        }

        attributeExpr.setAttribute(attribute);
        attributeExpr.setAttributeValue(attributeValue);
        return attributeExpr;
    }

    /**
     * The dimension comes before the first comma and the member text runs from there to the last
     * ')'. The member is parsed on its own: a SingleMemberExpr is used as it is, a plain
     * StringExpr becomes a SingleMemberExpr of this dimension with that name as member number, and
     * any other result is an error.
     */
    private ParentFun parseParentFun(String parseStr) {
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        ParentFun parentExpr = new ParentFun();
        String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
        parentExpr.setDimNumber(dimNumber);
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        parentExpr.setFunKey(funKey);
        String member = parseStr.substring(firstParamIndex + 1, lastIndex);
        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();
        if (expr instanceof SingleMemberExpr) {
            parentExpr.setMemberExpr((SingleMemberExpr) expr);
        } else if (expr instanceof StringExpr) {
            SingleMemberExpr singleMemberExpr = new SingleMemberExpr();
            singleMemberExpr.setDimNumber(dimNumber);
            singleMemberExpr.setMemNumber(((StringExpr) expr).getName());
            parentExpr.setMemberExpr(singleMemberExpr);
        } else {
            throw new KDBizException(ParseExceptionCatcher.loadParentParam2Error());
        }
        return parentExpr;
    }

    /**
     * The dimension comes before the first comma and the set text runs from there to the last ')';
     * text starting with "SimpleMemberSetFun" yields a SimpleMemberSetFun for this funKey and
     * dimension without parsing, and anything else must parse to a SetFun.
     */
    private RelativeFun parseRelativeFun(String parseStr) {
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');

        RelativeFun relativeFun = new RelativeFun();
        String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
        relativeFun.setDimNumber(dimNumber);
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        relativeFun.setFunKey(funKey);

        String setFunStr = parseStr.substring(firstParamIndex + 1, lastIndex);
        if (!setFunStr.startsWith("SimpleMemberSetFun")) {
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if (expr instanceof SetFun) {
                relativeFun.setSetExpr((SetFun) expr);
            } else {
                throw new KDBizException(ParseExceptionCatcher.loadRelativeParam2Error());
            }
        } else {
            SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            relativeFun.setSetExpr(setFun);
        }

        return relativeFun;
    }

    /**
     * Same argument layout and member handling as parseParentFun, but it builds a SiblingFun and
     * reports its own error.
     */
    private SiblingFun parseSiblingFun(String parseStr) {
        int firstIndex = parseStr.indexOf('(');
        int lastIndex = parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        SiblingFun siblingExpr = new SiblingFun();
        String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
        siblingExpr.setDimNumber(dimNumber);
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        siblingExpr.setFunKey(funKey);
        String member = parseStr.substring(firstParamIndex + 1, lastIndex);
        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();
        if (expr instanceof SingleMemberExpr) {
            siblingExpr.setMemberExpr((SingleMemberExpr) expr);
        } else if (expr instanceof StringExpr) {
            SingleMemberExpr singleMemberExpr = new SingleMemberExpr();
            singleMemberExpr.setDimNumber(dimNumber);
            singleMemberExpr.setMemNumber(((StringExpr) expr).getName());
            siblingExpr.setMemberExpr(singleMemberExpr);
        } else {
            throw new KDBizException(ParseExceptionCatcher.loadSiblingParam2Error());
        }
        return siblingExpr;
    }

    private boolean isRoundFunction(String str) {
        return (str != null) && str.startsWith("@Round(");
    }

    private boolean isSumRangeFun(String str) {
        return (str != null) && str.startsWith("@SumRange(");
    }

    private boolean isSiblingFun(String str) {
        return (str != null) && str.startsWith("@Sibling");
    }

    private boolean isRelativeFun(String str) {
        return (str != null) && str.startsWith("@Relative");
    }

    private boolean isParentFun(String str) {
        return (str != null) && str.startsWith("@Parent");
    }

    private boolean isAttributeFun(String str) {
        return (str != null) && str.startsWith("@Attribute");
    }

    private boolean isCurrMBR(String str) {
        return (str != null) && str.startsWith("@CurrMBR");
    }

    /**
     * True when the token starts with '@', a RuleFunctionEnum name and '(', or when FunctionProxy
     * accepts it; both cases are then built by FunctionProxy.parse.
     */
    private boolean isFunction(String str) {
        if (str != null) {

            for (RuleFunctionEnum function : RuleFunctionEnum.values()) {
                if (str.startsWith("@" + function.getName() + "(")) {
                    return true;
                }
            }

            return FunctionProxy.isFunction(str);
        }
        return false;
    }

    /*
     * 得到成员编码,如`member`
     */
    private String getMemberNumberString() throws ParseException {
        // Starts on the opening backtick and keeps both backticks, so "`A 1` + b" yields "`A 1`"
        // with its inner space; an unclosed backtick reads to the end of input.
        sb.setLength(0);
        int count = 0;
        while (count != 2 && look != STACK_OPERATOR) { //只读取一对`包围的内容,既`member`
            if (look == '`') {
                count++;
            }
            sb.append(look);
            getChar();
        }
        SkipWhite();
        return (sb.toString());
    }

    /*
     * 得到字母和数字
     */
    private String getAlphanumeric() throws ParseException {
        // Reads one token, ending at a top-level operator character, a top-level space, an
        // unmatched ')' or ']', or the end. Parentheses, square brackets and double quotes suspend
        // those stops, so "@Round(a + b, 2)*3" yields "@Round(a + b, 2)" and leaves '*' in look.
        sb.setLength(0);
        String alphanumeric = "";
        int count = 0;
        int bracketCount = 0;
        // Is 1 while inside a double-quoted string and returns to 0 at its closing quote.
        int strCount = 0;

        // 支持字符串以及成员编码
        while ((strCount > 0 || count > 0 || bracketCount > 0 || !isOperation(look)) && look != STACK_OPERATOR) {
            if (look == '(') {
                count++;
            }
            if (look == ')') {
                count--;
            }
            if (look == '[') {
                bracketCount++;
            }

            // When the closing ']' completes a bare "MBR:[" with nothing between the brackets, the
            // ']' is kept and the token ends there even if non-operator text follows.
            if (look == ']') {
                if (--bracketCount == 0) {
                    if (sb.length() == 5 && "MBR:[".equals(sb.toString())) {// MBR:[  ]
                        sb.append(look);
                        getChar();
                        break;
                    }
                }
            }
            if (look == '"' && ++strCount >= 2) {//双引号
                strCount = 0;
            }
            // 空格作为成员的分隔符
            if (((look == ' ' && strCount == 0 && count == 0) && bracketCount == 0) || count < 0 || bracketCount < 0) {
                break;
            }

            sb.append(look);
            getChar();
        }

        SkipWhite();
        return (sb.toString() + alphanumeric);
    }

    /**
     * These delegate to the proxy classes; the parse methods may return null, which readString
     * turns into an error.
     */
    private boolean isLogic(String formulaStr) {
        return (LogicProxy.isLogic(formulaStr));
    }

    private BinaryExpr checkHasLogic(String formulaStr) throws ParseException {
        return (LogicProxy.parse(formulaStr));
    }

    private boolean isCondition(String conditionStr) {
        return (ConditionProxy.isCondition(conditionStr));
    }

    private IfExpr checkHasCondition(String conditionStr) throws ParseException {
        return (ConditionProxy.parse(conditionStr));
    }

    private boolean isMember(String memberStr) {
        return (MemberProxy.isMember(memberStr));
    }

    private MdxMemberExpr checkHasMember(String memberStr) throws ParseException {
        return (MemberProxy.parse(memberStr));
    }

    private OtherFun checkHasFunctionExpr(String functionStr) {
        return (FunctionProxy.parse(functionStr));
    }

    /**
     * Dispatches on the character already in look, and each handler consumes it through match.
     * After any operator except ')', a following '-' is tried as the sign of a number literal.
     */
    private void readOperation(char c) throws ParseException {
        if ('+' == c) {
            add();
        } else if ('-' == c) {
            sub();
        } else if ('*' == c) {
            multiply();
        } else if ('/' == c) {
            div();
        } else if ('=' == c) {
            assignment();
        } else if ('>' == c) {
            greaterThan();
        } else if ('<' == c) {
            lessThan();
        } else if ('(' == c) {
            leftParentheses();
        } else if (')' == c) {
            rightParentheses();
        }
        if (')' != c) { // 右括号后的'-'是减号
            dealNegativeNumber();
        }
    }

    //处理负数
    private void dealNegativeNumber() throws ParseException {
        // Only a '-' right after an operator or '(' is tried as a sign. For "a*-3" this appends
        // NumberExpr "-3" to the output at once; for "a*-b" readNumber throws ParseException, the
        // position is rewound and '-' is read again as subtraction on the next loop pass.
        if (look == '-') {
            String numeric = null;
            // point is one past look, so this is the index of the '-' itself; setting point back
            // to it and calling getChar reloads '-' into look.
            int minusPoint = point - 1;
            getChar();
            SkipWhite();
            try {
                numeric = "-" + readNumber();
                // An ill-formed run such as "-1.2.3" fails here, and Expected's ParseException is
                // caught below like a non-digit start, so it is rewound too.
                if (checkNumeric(numeric)) {
                    operand.add(new NumberExpr(numeric));
                } else {
                    Expected("" + numeric);
                }
            } catch (ParseException ex) {
                point = minusPoint; //回退到'-'
                getChar();
            }
        }
    }

    private void greaterThan() throws ParseException {
        match('>');
        if (look == '=') {
            greaterEqual();
        } else {
            pushCheck2S2(new GreaterThanOper());
        }
    }

    private void greaterEqual() throws ParseException {
        match('=');
        pushCheck2S2(new GreaterEqualOper());
    }

    /**
     * '<' alone gives LessthanOper, "<=" gives LessEqualOper and "<>" gives NotEqualOper; match
     * skips whitespace, so "< =" is read as "<=" as well.
     */
    private void lessThan() throws ParseException {
        match('<');
        if (look == '=') {
            lessEqual();
        } else if (look == '>') {
            notEqual();
        } else {
            pushCheck2S2(new LessthanOper());
        }
    }

    private void lessEqual() throws ParseException {
        match('=');
        pushCheck2S2(new LessEqualOper());
    }

    private void notEqual() throws ParseException {
        match('>');
        pushCheck2S2(new NotEqualOper());
    }

    /**
     * Reads at most one operand token: one starting with a letter, digit or '@' through
     * getAlphanumeric, or one starting with a backtick through getMemberNumberString. Any other
     * character leaves look untouched for parse() to treat as an operator or parenthesis, or to
     * reject.
     */
    private void term() throws ParseException {
        SkipWhite();
        if (isAlphanumeric(look)) {
            String str = getAlphanumeric();
            readString(str);
        } else if (look == '`') {
            String str = getMemberNumberString();
            readString(str);
        }
    }
}

/*
 * Numbers each operator kind with a SID and ranks the kinds by binding strength. SIDs 1 to 18 run
 * consecutively from the parentheses through the comparisons; 19 is skipped, and assignment and
 * the logic operators continue from 20 to 23. getPRI maps a SID to a tier, from 8 for parentheses
 * down to 0 for assignment. comparePRI subtracts two tiers, so a positive result means the first
 * operator binds tighter. Subclasses of AbstractOper inherit these constants, which is how each
 * token class sets its sid.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.util.Arrays;
import java.util.List;

public class OperationType {

    public static final int LEFT_PARENTHESES_OP = 1;

    public static final int RIGHT_PARENTHESES_OP = LEFT_PARENTHESES_OP + 1;

    public static final int LEFT_BRACKET_OP = RIGHT_PARENTHESES_OP + 1;

    public static final int RIGHT_BRACKET_OP = LEFT_BRACKET_OP + 1;

    public static final int LEFT_BRACE_OP = RIGHT_BRACKET_OP + 1;

    public static final int RIGHT_BRACE_OP = LEFT_BRACE_OP + 1;

    public static final int POWER_OP = RIGHT_BRACE_OP + 1;

    public static final int MULTIPLY_OP = POWER_OP + 1;

    public static final int DIV_OP = MULTIPLY_OP + 1;

    public static final int MOD_OP = DIV_OP + 1;

    public static final int ADD_OP = MOD_OP + 1;

    public static final int SUB_OP = ADD_OP + 1;

    public static final int EQUAL_OP = SUB_OP + 1;

    public static final int GREATEREQUAL_OP = EQUAL_OP + 1;

    public static final int GREATERTHAN_OP = GREATEREQUAL_OP + 1;

    public static final int LESSEQUAL_OP = GREATERTHAN_OP + 1;

    public static final int LESSTHAN_OP = LESSEQUAL_OP + 1;

    public static final int NOTEQUAL_OP = LESSTHAN_OP + 1;

    public static final int ASSIGNMENT_OP = 20;

    public static final int LOGIC_NOT_OP = ASSIGNMENT_OP + 1;

    public static final int LOGIC_AND_OP = LOGIC_NOT_OP + 1;

    public static final int LOGIC_OR_OP = LOGIC_AND_OP + 1;

    /**
     * getPRI returns this for any SID it has no case for, such as brackets and braces; being below
     * 0, it ranks under assignment.
     */
    private static final int PRI_ERROR = -1;

    /**
     * A higher number binds tighter: PRI0 is the strongest tier and PRI8 the weakest.
     */
    private static final int PRI0 = 8;

    private static final int PRI1 = 7;

    private static final int PRI2 = 6;

    private static final int PRI3 = 5;

    private static final int PRI4 = 4;

    private static final int PRI5 = 3;

    private static final int PRI6 = 2;

    private static final int PRI7 = 1;

    private static final int PRI8 = 0;

    /**
     * Fixed-size list of the comparison and logic SIDs; EQUAL_OP and LOGIC_NOT_OP are not
     * included.
     */
    public static final List<Integer> logicCompare= Arrays.asList(LOGIC_AND_OP,LOGIC_OR_OP,GREATERTHAN_OP,LESSTHAN_OP,ASSIGNMENT_OP,GREATEREQUAL_OP,LESSEQUAL_OP,NOTEQUAL_OP);
    /**
     * Fixed-size list of the SIDs for *, /, + and -; MOD_OP and POWER_OP are not included.
     */
    public static final List<Integer> jiajianchengchu= Arrays.asList(MULTIPLY_OP,DIV_OP,ADD_OP,SUB_OP);

    /**
     * Returns tier(oper1) minus tier(oper2); for example, comparePRI(MULTIPLY_OP, ADD_OP) is 5 - 4
     * = 1 and comparePRI(LOGIC_OR_OP, LOGIC_AND_OP) is 1 - 2 = -1.
     */
    public static int comparePRI(int oper1, int oper2) {
        // Equal SIDs return 0 at once, which the subtraction would also give.
        if (oper1 == oper2) {
            return 0;
        }
        return getPRI(oper1) - getPRI(oper2);

    }

    private static int getPRI(int oper) {
        int PRI = PRI_ERROR;
        // NOT (6) ranks above * / mod (5), so it binds tighter than arithmetic; all six
        // comparisons share tier 3.
        switch (oper) {
            case LEFT_PARENTHESES_OP:
                PRI = PRI0;
                break;
            case RIGHT_PARENTHESES_OP:
                PRI = PRI0;
                break;
            case POWER_OP:
                PRI = PRI1;
                break;
            case MULTIPLY_OP:
            case DIV_OP:
            case MOD_OP:
                PRI = PRI3;
                break;
            case ADD_OP:
            case SUB_OP:
                PRI = PRI4;
                break;
            case EQUAL_OP:
            case GREATEREQUAL_OP:
            case GREATERTHAN_OP:
            case LESSEQUAL_OP:
            case LESSTHAN_OP:
            case NOTEQUAL_OP:
                PRI = PRI5;
                break;
            case LOGIC_NOT_OP:
                PRI = PRI2;
                break;
            case LOGIC_AND_OP:
                PRI = PRI6;
                break;
            case LOGIC_OR_OP:
                PRI = PRI7;
                break;
            case ASSIGNMENT_OP:
                PRI = PRI8;
                break;
            default:
                break;
        }

        return PRI;
    }

    public static AbstractOper getOperByStr(String oper) {
        switch (oper) {
            case "(":
            case ")":
            default:
                return null;
        }
    }
}

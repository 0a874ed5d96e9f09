/*
 * Recognises member strings of the form MBR:[...] and turns them into MdxMemberExpr objects whose
 * name is the text inside the brackets. isMember and verify(String) trim the input and require the
 * whole of it to match MEMBER_EXPR_TAG, that is, to start with MBR:[formult and end with ]. parse,
 * parseDimNum and getMemberExpr build an expression only after that check passes and return null
 * otherwise. verify(IExpress) walks a BinaryExpr tree depth first, left side before right, passing
 * each MdxMemberExpr leaf and one shared map down, and reports true for any non-null expression.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class MemberProxy {

    public static final String MEMBER_EXPR_TAG = "^MBR:\\[formult.*?\\]$";
    public static final String MEMBER_TAG = "\\w{3}:(\\w+|.\\w)+\"|,\"\\w{3}:(\\w+|.\\w)+\")+\\]";

    public static boolean isMember(String mdxMemberStr) {
        return verify(mdxMemberStr);
    }

    public static MdxMemberExpr parse(String mdxMemberStr) throws ParseException {
        return getMemberExpr(mdxMemberStr);
    }

    public static MdxMemberExpr parseDimNum(String mdxMemberStr) throws ParseException {
        if (StringUtils.isEmpty(mdxMemberStr)) {
            return null;
        }
        // Wraps a bare member text so it goes through the same check; for example formultA becomes
        // MBR:[formultA] and yields the name formultA, while text not starting with formult yields
        // null.
        String _mdxMemberStr = "MBR:[" + mdxMemberStr + "]";
        return getMemberExpr(_mdxMemberStr);
    }

    public static boolean verify(String mdxMemberStr) {
        if (StringUtils.isEmpty(mdxMemberStr)) {
            return false;
        }
        return mdxMemberStr.trim().matches(MEMBER_EXPR_TAG);
    }

    public static boolean verify(IExpress expr) throws ParseException {
        if (expr == null) {
            return false;
        }
        // One map is created per call and shared by the whole recursive walk below.
        Map<String, Set<String>> checkFieldMap = new HashMap<>();
        if (expr instanceof BinaryExpr) {
            verify((BinaryExpr) expr, checkFieldMap);
        }
        return true;
    }

    private static void verify(BinaryExpr expr, Map<String, Set<String>> checkFieldMap) throws ParseException {
        if (expr == null || checkFieldMap == null) {
            return;
        }
        if (expr.getLeft() instanceof BinaryExpr) {
            verify((BinaryExpr) expr.getLeft(), checkFieldMap);
        } else if (expr.getLeft() instanceof MdxMemberExpr) {
            verify((MdxMemberExpr) expr.getLeft(), checkFieldMap);
        }
        if (expr.getRight() instanceof BinaryExpr) {
            verify((BinaryExpr) expr.getRight(), checkFieldMap);
        } else if (expr.getRight() instanceof MdxMemberExpr) {
            verify((MdxMemberExpr) expr.getRight(), checkFieldMap);
        }
    }

    private static void verify(MdxMemberExpr expr, Map<String, Set<String>> checkFieldMap) throws ParseException {
        if (expr == null || checkFieldMap == null) {
            return;
        }
    }

    public static MdxMemberExpr getMemberExpr(String mdxMemberStr) throws ParseException {
        if (!verify(mdxMemberStr)) {
            return null;
        }
        MdxMemberExpr expr = new MdxMemberExpr();
        String tmpMember = null;
        if (!StringUtils.isEmpty(mdxMemberStr)) {
            // Takes everything after the first [ up to, but not including, the last character; for
            // MBR:[formultX] this is formultX.
            tmpMember = mdxMemberStr.substring(mdxMemberStr.indexOf('[') + 1, mdxMemberStr.length() - 1);
            expr.setName(tmpMember);
        }
        return expr;
    }

    /**
     * Splits on commas, then rejoins pieces that belong to one call: a piece containing Lead takes
     * in the next piece, and one containing ParallelPeriod takes in the next two. For
     * a,Lead(b,1),c the split gives a, Lead(b, 1), c, and the result is a, Lead(b,1), c. Each such
     * piece must be followed by the pieces it takes in, and the result array is cut to the number
     * of entries built.
     */
    public static String[] splitMemberString(String memberStr) {
        String[] tmpStrs = memberStr.split(",");
        String[] rstStrs = new String[tmpStrs.length];
        int j = 0;
        for (int i = 0, length = tmpStrs.length; i < length;) {
            if (tmpStrs[i].indexOf("Lead") != -1) {
                rstStrs[j] = tmpStrs[i] + "," + tmpStrs[i + 1];
                i = i + 2;
            } else if (tmpStrs[i].indexOf("ParallelPeriod") != -1) {
                rstStrs[j] = tmpStrs[i] + "," + tmpStrs[i + 1] + "," + tmpStrs[i + 2];
                i = i + 3;
            } else {
                rstStrs[j] = tmpStrs[i];
                i++;
            }
            j++;
        }
        return Arrays.copyOf(rstStrs, j);
    }

}

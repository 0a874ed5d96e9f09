/*
 * Writes OLAP diagnostics to the info log. One method logs MDX text directly. The other gathers
 * comparison details into a caller-owned StringBuilder and flushes it only once it grows past 5000
 * characters.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.util.Pair;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OlapLogUtils {

    private static final Log log = LogFactory.getLog(OlapLogUtils.class);

    /**
     * A null mdx produces an empty string, which is still logged and returned.
     */
    public static String outLog(Connection olapConn, String mdx) {
        StringBuilder logStr = new StringBuilder();
        if (mdx != null) {
            logStr.append(mdx);
        }
        String tmpStr = logStr.toString();
        log.info(tmpStr);
        return tmpStr;
    }

    /**
     * Appends nothing when the builder or any of the three strings is null. The member scope is
     * optional and is written as "key=value," pairs.
     */
    public static void outLog(StringBuilder logStr, String name, String left, String right, MemberScope memberScope) {
        if (logStr == null || name == null || left == null || right == null) {
			return;
		}
        logStr.append("name=").append(name).append("\r\n")
                .append("left=").append(left).append("\r\n")
                .append("right=").append(right).append("\r\n");
        if (memberScope != null) {
            logStr.append("scope=");
            for (Pair<String, String> scope : memberScope.getMemberExpressions()) {
                logStr.append(scope.getValue0()).append('=').append(scope.getValue1()).append(',');
            }
            logStr.append("\r\n");
        }
        logStr.append("\r\n");
        // Once the buffer passes 5000 characters it is logged and reset with a prefix, so the
        // caller can keep appending to the same builder. Shorter content stays in the buffer until
        // the caller logs it.
        if (logStr.length() > 5000) {
            log.info(logStr.toString());
            logStr.setLength(0);
            logStr.append("budget-olap-log : ");
        }
    }
}

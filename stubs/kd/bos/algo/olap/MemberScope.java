/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a named member scope: dimension name = member set expression pairs, kept as text. */
package kd.bos.algo.olap;

import java.util.List;

import kd.bos.algo.olap.util.Pair;

public class MemberScope {

    private final String name;
    private final List<Pair<String, String>> memberExpressions;

    public MemberScope(String name, List<Pair<String, String>> memberExpressions) {
        this.name = name;
        this.memberExpressions = memberExpressions;
    }

    public String getName() {
        return name;
    }

    public List<Pair<String, String>> getMemberExpressions() {
        return memberExpressions;
    }
}

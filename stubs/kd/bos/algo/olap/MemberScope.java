/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a named member scope: dimension name = member set expression pairs, kept as text. */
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

/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: keeps the scopes, member expressions and disabled cells it is given; none is evaluated. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MetadataAPI;

public class MetadataAPIImpl implements MetadataAPI {

    private final Map<String, MemberScope> scopes = new LinkedHashMap<>();
    /** {left, scope name, right, leaf feature} per added expression. */
    private final List<Object[]> scopedExpressions = new ArrayList<>();
    private List<String> disableCalcDimMembers;
    private List<String[]> disableCalcMembers;

    @Override
    public void addMemberSope(MemberScope scope) {
        scopes.put(scope.getName(), scope);
    }

    @Override
    public void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature) {
        scopedExpressions.add(new Object[]{left, scopeName, right, leafFeature});
    }

    public void setDisableCalcDimMembers(List<String> disableCalcDimMembers) {
        this.disableCalcDimMembers = disableCalcDimMembers;
    }

    public void setDisableCalcMembers(List<String[]> disableCalcMembers) {
        this.disableCalcMembers = disableCalcMembers;
    }
}

/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: the rules of a connection: named member scopes, scoped member expressions (left member,
 * scope, right expression, leaf feature) and the locked cells that no expression computes. MdxEvaluator reads them. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MetadataAPI;

public class MetadataAPIImpl implements MetadataAPI {

    final Map<String, MemberScope> scopes = new LinkedHashMap<>();
    /** {left, scope name, right, leaf feature} per added expression. */
    final List<Object[]> scopedExpressions = new ArrayList<>();
    List<String> disableCalcDimMembers = Collections.emptyList();
    List<String[]> disableCalcMembers = Collections.emptyList();

    @Override
    public void addMemberSope(MemberScope scope) {
        scopes.put(scope.getName(), scope);
    }

    @Override
    public void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature) {
        scopedExpressions.add(new Object[]{left, scopeName, right, leafFeature});
    }

    /** The dimensions (by name) of the locked member tuples. */
    public void setDisableCalcDimMembers(List<String> disableCalcDimMembers) {
        this.disableCalcDimMembers = disableCalcDimMembers;
    }

    /** Locked member tuples, in the order of setDisableCalcDimMembers' dimensions. */
    public void setDisableCalcMembers(List<String[]> disableCalcMembers) {
        this.disableCalcMembers = disableCalcMembers;
    }
}

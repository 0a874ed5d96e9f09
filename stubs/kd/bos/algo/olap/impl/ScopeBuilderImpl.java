/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: builds a member scope from dimension = expression pairs. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.util.Pair;

public class ScopeBuilderImpl {

    private final List<Pair<String, String>> expressions = new ArrayList<>();
    private String name;

    public void addExpression(String dimension, String expression) {
        expressions.add(new Pair<>(dimension, expression));
    }

    public void setName(String name) {
        this.name = name;
    }

    public MemberScope build() {
        return new MemberScope(name, new ArrayList<>(expressions));
    }
}

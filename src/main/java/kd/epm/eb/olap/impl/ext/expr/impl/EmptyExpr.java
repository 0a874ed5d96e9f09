/*
 * Does nothing: getMetas and calc both return null, so callers need no members and get no value.
 * AnalyseExprParse falls back to it for input it can't match.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 空表达式，不做任何处理
 *
 */
public class EmptyExpr extends AbstractExpr implements IAnalyseExpr {

    @Override
    public Map<String, Set<String>> getMetas() {
        return null;
    }

    @Override
    public BigDecimal calc(MembersKey currKey,
                           Map<MembersKey, IKDCell> membersKeys,
                           Map<String, Integer> dimIndexMap) {
        return null;
    }

    /**
     * Each call makes a new instance.
     */
    public static IAnalyseExpr of() {
        return new EmptyExpr();
    }
}

/*
 * Turns a data row expression of the form name(p1,p2) into a configured IAnalyseExpr. The text
 * before the first ( is matched against the numbers of QuickAnalyzeActionEnum, and the matching
 * class in kd.epm.eb.olap.impl.ext.expr.impl is created by reflection. The model cache helper,
 * data row map, common member map and comma-split params are then set on it. Missing input,
 * missing parentheses or no matching number give the shared EmptyExpr.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.util.Arrays;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.metadata.DataRow;

public class AnalyseExprParse {

    private static final Log log = LogFactory.getLog(AnalyseExprParse.class);
    private static final IAnalyseExpr defaultExpr = EmptyExpr.of();

    public static IAnalyseExpr parse(DataRow dataRow,
                                     IModelCacheHelper modelCacheHelper,
                                     Map<String, IDataRow> dataRowMap,
                                     Map<String, String> commMemberMap) {
        IAnalyseExpr expr = defaultExpr;
        if (dataRow == null || StringUtils.isEmpty(dataRow.getExpression())
                || modelCacheHelper == null) {
            return expr;
        }
        // Only the first ( and the first ) count, so params end at the first ); for
        // MonthOnMonth(r1) the indexes are 12 and 15, giving the name MonthOnMonth and the params
        // r1.
        int beginIndex = dataRow.getExpression().indexOf('(');
        int endIndex = dataRow.getExpression().indexOf(')');
        if (beginIndex == -1 || endIndex == -1) {
            return expr;
        }
        String exprNumber = dataRow.getExpression().substring(0, beginIndex).trim();
        for (QuickAnalyzeActionEnum type : QuickAnalyzeActionEnum.values()) {
            if (type.getNumber().equals(exprNumber)) {
                expr = buildAnalyseExpr(type);
                // If the class can't be created, expr becomes null and scanning continues; when no
                // later number matches, null is returned instead of the default.
                if (expr != null) {
                    expr.setModelCacheHelper(modelCacheHelper);
                    expr.setDataRowMap(dataRowMap);
                    expr.setCommMemberMap(commMemberMap);
                    String exprParams = dataRow.getExpression().substring(beginIndex + 1, endIndex).trim();
                    if (StringUtils.isNotEmpty(exprParams)) {
                        // Pieces are not trimmed: a, b gives a and b with a leading space.
                        String[] params = exprParams.split(",");
                        expr.setParams(Arrays.asList(params));
                    }
                    break;
                }
            }
        }
        return expr;
    }

    /**
     * 构建表达式执行类
     * @param type
     * @return
     */
    private static IAnalyseExpr buildAnalyseExpr(QuickAnalyzeActionEnum type) {
        if (type == null) {
            return defaultExpr;
        }
        IAnalyseExpr expr = null;
        String classPath = "kd.epm.eb.olap.impl.ext.expr.impl.";
        // The class name is the enum number with its first letter upper-cased, so each number must
        // name a class in that package.
        String className = StringUtils.firstUpperCase(type.getNumber());

        try {
            Class<?> clazz = Class.forName(classPath + className);
            // Needs an accessible no-argument constructor; any failure is logged as a warning and
            // null is returned.
            expr = (IAnalyseExpr) clazz.newInstance();
        } catch (Exception ex) {
            log.warn("analyse expr parse error.", ex);
        }
        return expr;
    }

}

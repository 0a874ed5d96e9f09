/*
 * Stores the state every analysis expression shares: the model cache helper, common member map,
 * data row map and params are kept as set and returned as given. Subclasses compute metas lazily
 * in getMetas.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 抽象公共方法
 *
 */
public abstract class AbstractExpr implements IAnalyseExpr {

    public static final Log log = LogFactory.getLog(AbstractExpr.class);

    private IModelCacheHelper modelCacheHelper = null;

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    private Map<String, String> commMemberMap = null;

    @Override
    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    @Override
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    private Map<String, IDataRow> dataRowMap = null;

    /**
     * Stays null unless setParams is called; AnalyseExprParse only calls it when the parentheses
     * hold text.
     */
    private List<String> params;

    @Override
    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    @Override
    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    @Override
    public void setParams(List<String> params) {
        this.params = params;
    }

    @Override
    public List<String> getParams() {
        return params;
    }

    /**
     * Null means not yet computed; subclasses build it on the first getMetas call and reuse it
     * after that, so later setter calls don't change it.
     */
    protected Map<String, Set<String>> metas = null;
}

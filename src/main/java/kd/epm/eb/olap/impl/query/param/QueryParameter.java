/*
 * Carries per-query options: whether to query leaf members (true by default), the referenced org
 * units, and a log-statistics collector created on demand.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.Set;

import kd.epm.eb.common.utils.LogStats;

/**
 * 查询配置参数
 */
public class QueryParameter {

    private boolean isLeaf = true;
    private Set<String> refOrgUnits;

    /**
     * 日志
     */
    private LogStats stats;

    public void setLeaf(boolean isLeaf){
        this.isLeaf = isLeaf;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setRefOrgUnits( Set<String> refOrgUnits) {
        this.refOrgUnits = refOrgUnits;
    }

    public Set<String> getRefOrgUnits() {
        return refOrgUnits;
    }

    public LogStats getStats(){
        // Created on first access, so every caller of getStats appends to the same collector.
        if(this.stats == null){
            this.stats = new LogStats("budget-olap-log : ");
        }
        return this.stats;
    }
}

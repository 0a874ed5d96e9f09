/*
 * Mutable holder for what one drill request expands into: the period leads, a string cache map and
 * the query requests. DiffAnalyzeService runs the requests and passes the leads and cache map on
 * to the result calculation.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

public class DiffAnalyzeParam {

	private Map<String, PeriodLeadUtils.PeriodLead> leads;

	private Map<String, String> cacheMap;

	private List<QueryRequest> queryRequestList;

	/**
	 * Keeps the given references as they are, so later changes to these maps or this list show
	 * through the getters.
	 */
	public DiffAnalyzeParam(Map<String, PeriodLeadUtils.PeriodLead> leads, Map<String, String> cacheMap, List<QueryRequest> queryRequestList) {
		this.leads = leads;
		this.cacheMap = cacheMap;
		this.queryRequestList = queryRequestList;
	}

	public Map<String, PeriodLeadUtils.PeriodLead> getLeads() { return leads; }
	public void setLeads(Map<String, PeriodLeadUtils.PeriodLead> leads) { this.leads = leads; }

	public Map<String, String> getCacheMap() { return cacheMap; }
	public void setCacheMap(Map<String, String> cacheMap) { this.cacheMap = cacheMap; }

	public List<QueryRequest> getQueryRequestList() { return queryRequestList; }
	public void setQueryRequestList(List<QueryRequest> queryRequestList) { this.queryRequestList = queryRequestList; }
}

/*
 * Singleton that answers a drill request in three steps. It builds query requests from the
 * request, runs each one through OlapCommService and pools the returned cells. It then computes
 * the keyed result from those cells together with the leads and cache map.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.jetbrains.annotations.NotNull;

public class DiffAnalyzeService {
	private static final Log log = LogFactory.getLog(DiffAnalyzeService.class);
			
	/**
	 * The holder class creates the instance on the first getInstance call; class initialization
	 * makes that creation thread-safe.
	 */
	private static class InnerClass {
		private static DiffAnalyzeService instance = new DiffAnalyzeService();
	}

	public static DiffAnalyzeService getInstance() {
		return DiffAnalyzeService.InnerClass.instance;
	}
	
	public Map<MembersKey, Object[]> drill(@NotNull DrillQueryRequest request) {
        DiffAnalyzeParam param = DiffAnalyzeUtils.getQueryRequest(request);

        List<BGCell> bgCellList = new ArrayList<>(16);
        // Null or empty results are skipped, and the cells from all requests are merged in request
        // order before the calculation.
        for (QueryRequest queryRequest : param.getQueryRequestList()) {
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            if (bgCells != null && !bgCells.isEmpty()) {
                bgCellList.addAll(bgCells);
            }
        }

		return DiffAnalyzeUtils.calcNew(request, bgCellList, param.getLeads(), param.getCacheMap());
	}
}

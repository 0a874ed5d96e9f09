/*
 * Singleton facade over OLAP queries, saves and calculations. Plain queries go straight to
 * OlapManager. Each other operation creates a fresh biz template, sets its flags and calls
 * doService. The save variants differ only in their flags: the UnCheck ones turn off
 * write-permission filtering and data-lock checking, and the Incr ones turn on incremental mode.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);

    private static class InnerClass {
        private static OlapCommService instance = new OlapCommService();
    }

    public static OlapCommService getInstance() {
        return InnerClass.instance;
    }

    public List<BGCell> queryList(QueryRequest request) {
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * Reads with read-permission filtering on, by wrapping the request's model, dataset and member
     * info in an AlgoCalcRequest whose last argument is an empty list.
     */
    public List<BGCell> queryListAuth(QueryRequest request) {
        // A new template per call keeps flag settings from carrying over between requests.
        QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
        queryBizTemplate.setFilterPermRead(true);
        return queryBizTemplate.doService(new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo(), Lists.newArrayList()));
    }

    public List<BGCell> queryLeafList(QueryRequest request) {
    	return OlapManager.getInstance().queryLeafList(request);
    }

    public List<BGCell> queryDistinctList(QueryRequest request) {
        return OlapManager.getInstance().queryDistinctList(request);
    }


    /**
     * Saves with the template's default flags.
     */
    public List<BGCell> save(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        return saveBizTemplate.doService(request);
    }

    public List<BGCell> saveUnCheck(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        saveBizTemplate.setFilterPermWrite(false);
        saveBizTemplate.setCheckDataLock(false);
        return saveBizTemplate.doService(request);
    }

    public List<BGCell> saveIncr(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        saveBizTemplate.setIncr(true);
        return saveBizTemplate.doService(request);
    }

    public List<BGCell> saveIncrUnCheck(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        saveBizTemplate.setFilterPermWrite(false);
        saveBizTemplate.setCheckDataLock(false);
        saveBizTemplate.setIncr(true);
        return saveBizTemplate.doService(request);
    }

    /**
     * Runs the calculation with saving turned on.
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setSaveData(true);
        return calcBizTemplate.doService(request);
    }

    /**
     * Uses the same template as queryListAuth but turns read-permission filtering off, and passes
     * the caller's AlgoCalcRequest on unchanged.
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
        queryBizTemplate.setFilterPermRead(false);
        return queryBizTemplate.doService(request);
    }
}

/*
 * Runs the "other" query path for a Shrek request. It builds one SelectCommandInfo over every
 * dimension of the request's dataset, with FMONEY as the only measure, and filters each dimension
 * by the request's context members. It then streams the Shrek reader's rows into a CubeDataResult.
 * Metric members are narrowed to those that MemberServiceHelper.getOtherMember returns for the
 * model. If any dimension ends up with no members, no query is sent and an empty result is
 * returned, with a note in the parameter stats.
 */
package kd.epm.eb.olap.impl.query.shrek;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;

import org.jetbrains.annotations.NotNull;

public class ShrekOtherDataQueryThread extends AbstractQueryBase {

    public ShrekOtherDataQueryThread(QueryParameter parameter,
					              IKDCube cube,
					              IKDOlapRequest request){
        super(parameter,cube,request);
    }

    @Override
    @NotNull
    protected CubeDataResult doQuery() {
        // This LogStats is passed only to the reader, not to the parameter stats used for the
        // empty-member notes.
        LogStats logStats = new LogStats("budget-shrek-log : ");
        Model model=getCube().getModelCache().getModelobj();
        //数据集
        Dataset dataset=Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(getRequest().getOlapQuery().getDatasetId(),
                "eb_dataset"));
        //维度
        CubeDataResult result = new CubeDataResult();
        // The order of this list sets the order in which dims are added to the select and in which
        // filters are added.
        List<Dimension> dimensions=getCube().getModelCache().getDimensionList(getRequest().getOlapQuery().getDatasetId());
        Map<String, Set<String>> refMembers = getRequest().getRefMember();//上下文
        Set<String> filterMetric = MemberServiceHelper.getOtherMember(model.getId(), getCube().getModelCache());

        SelectCommandInfo selectCommandInfo=new SelectCommandInfo();
        selectCommandInfo.addDims(dimensions.stream().map(BaseCache::getNumber).toArray(String[]::new));
        selectCommandInfo.addMeasures(new String[]{"FMONEY"});
        // One set is reused for every dimension and cleared at the start of each pass;
        // LinkedHashSet keeps members in context order.
        Set<String> tmpSet = new LinkedHashSet<>();
        for(Dimension d:dimensions){
            tmpSet.clear();
            Set<String> alMembers=refMembers.get(d.getNumber());
            if(null!=alMembers){
                tmpSet.addAll(alMembers);
            }
            // Metric keeps only members also present in filterMetric; e.g. context {M1,M2} with
            // filterMetric {M2} leaves {M2}.
            if (SysDimensionEnum.Metric.getNumber().equals(d.getNumber())) {
                tmpSet.retainAll(filterMetric);
            }
            // A dimension with no context entry, or a Metric whose members are all filtered out,
            // ends the query here; the result has no cells because none were added yet.
            if(tmpSet.isEmpty()){
                getParameter().getStats().addInfo(d.getNumber()+" member is null.");
                return result;
            }
            selectCommandInfo.addFilter(d.getNumber(), tmpSet.toArray(new String[]{}));
        }

        // try-with-resources closes the reader even if reading a row or building a cell throws.
        try(ShrekOlapReader reader=ShrekOlapServiceHelper.queryReader(model,dataset,selectCommandInfo,logStats)){
            while(reader.hasNext()){
                Object[] obj=reader.next();
                // Rows that are null or have a null first column are skipped, and so are rows for
                // which KDCell.of returns null.
                if(obj!=null&&obj[0]!=null){
                    IKDCell c=KDCell.of(obj);
                    if(c!=null){
                        result.getCells().add(c);
                    }
                }
            }
        }

        return result;
    }
}

/*
 * Builds the cube input for a Shrek query of one dataset. For each dimension it gathers filter
 * members from the request's context members and the members referenced by calculations. It turns
 * them into a SelectCommandInfo with FMONEY as the measure, then opens a ShrekOlapReader wrapped
 * in a ShrekCubeInput. Dimensions flagged by hasOptimizeDimension are left out of the selected
 * dims and the row meta, and are filtered by a default member from the properties when one is set.
 * If Account or any later processed dimension resolves to no members, an input over an empty
 * reader is returned instead and the reason is noted in the stats.
 */
package kd.epm.eb.olap.impl.query.shrek.param;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public class ShrekParamConfig extends ParamConfig {

    public static ParamConfig get(ParamManager paramManager){
        return new ShrekParamConfig(paramManager);
    }

    public ShrekParamConfig(ParamManager paramManager){
        super(paramManager);
    }

    @Override
    protected List<Input> getCubeInputs(QueryParameter queryParameter,DatasetParameter datasetParameter,IKDOlapRequest queryParam){
        // The returned list holds exactly one input, either the empty-reader input from an early
        // return or the reader input at the end.
        List<Input> dbInputs = new ArrayList<>();
        Long datasetId=datasetParameter.getDatasetId();
        IKDCube cube=datasetParameter.getCube();
        List<Dimension> dimensions=datasetParameter.getDimension();
        Map<String,Dimension> dimmap=queryParam.getOlapQuery().getDimensionMap();
        Map<String, Set<String>> refMembers = queryParam.getRefMember();//上下文
        // Calculation members are merged with context members for every dimension except Entity,
        // which merges the query parameter's ref org units instead.
        Map<String, Set<String>> calcMembers=queryParam.getRefMemberByCalc(cube,false);
        Set<String> filterMetric = MemberServiceHelper.getOtherMember(cube.getId(), cube.getModelCache());

        // Built from all dimensions; getCubeMeta itself skips optimized ones, so its dimension
        // columns line up with resultDims.
        RowMeta rowMeta=getCubeMeta(dimensions);

        // resultDims keeps the dataset's dimension order minus optimized dimensions and defines
        // the select's dim list.
        List<Dimension> resultDims=new ArrayList<>(dimensions.size());
        for(Dimension dim:dimensions){
            //优化掉的维度,不处理
            if(hasOptimizeDimension(dim.getNumber())){
                continue;
            }
            resultDims.add(dim);
        }


        // Scratch set reused per dimension in the main loop and cleared right after each leaf
        // lookup.
        Set<String> value=Sets.newLinkedHashSet();

        SelectCommandInfo selectCommandInfo=new SelectCommandInfo();
        selectCommandInfo.addDims(resultDims.stream().map(BaseCache::getNumber).toArray(String[]::new));
        selectCommandInfo.addMeasures(new String[]{"FMONEY"});
        // The Entity filter is ref org units plus calculation Entity members, duplicates merged,
        // in insertion order; it is added as collected.
        LinkedHashSet<String> entityMembers=new LinkedHashSet<>();
        entityMembers.addAll(queryParameter.getRefOrgUnits());
        if(calcMembers.get(SysDimensionEnum.Entity.getNumber())!=null) {
            entityMembers.addAll(calcMembers.get(SysDimensionEnum.Entity.getNumber()));
        }

        selectCommandInfo.addFilter(SysDimensionEnum.Entity.getNumber(), entityMembers.toArray(new String[]{}));

        //科目编码仅能使用明细，目前只有集团维度支持导入父级
        Set<String> members = new LinkedHashSet<>();
        Set<String> AllRefMember=refMembers.get(SysDimensionEnum.Account.getNumber());
        if(null!=AllRefMember){
            members.addAll(AllRefMember);
        }
        AllRefMember=calcMembers.get(SysDimensionEnum.Account.getNumber());
        if(null!=AllRefMember){
            members.addAll(AllRefMember);
        }

        // Account members from context and calculations are replaced by the result of dim.getLeaf
        // for this dataset before filtering.
        Dimension dim=dimmap.get(SysDimensionEnum.Account.getNumber());
        members=dim.getLeaf(members,datasetId);

        //Account 为空的时候，事实表没有数据
        if(members.isEmpty()){
            // Returning here skips the reader query entirely.
            dbInputs.add(new ShrekCubeInput(rowMeta,ShrekOlapServiceHelper.emptyReader()));//index 0
            queryParameter.getStats().addInfo("account member is null.");
            return dbInputs;
        }

        selectCommandInfo.addFilter(SysDimensionEnum.Account.getNumber(),members.toArray(new String[]{}));



        // Loops over all dimensions, not resultDims, so optimized dimensions still get their
        // default-member filter.
        for(Dimension dimension:dimensions) {
            //已处理
            if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())||
                    SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                continue;
            }
            // The view set for this dimension in the query, if any, decides below whether leaves
            // come from the view or the dimension.
            Long viewid = queryParam.getOlapQuery().getViews().get(dimension.getNumber());
            View view = dimension.getView(viewid);
            //优化掉的维度
            if(hasOptimizeDimension(dimension.getNumber())){
                // The default member is read from the property DEF_MEMBER_NUM_ plus the dimension
                // number; without that property the dimension gets no filter.
                String optMemberTag="DEF_MEMBER_NUM_"+dimension.getNumber();
                IKDValue optMemberVal=getProperties().getPropertyValue(optMemberTag);
                if(optMemberVal!=null){
                    selectCommandInfo.addFilter(dimension.getNumber(),new String[]{optMemberVal.getString()});
                }
                continue;
            }

            // Context and calculation members are merged into value; e.g. context {A,B} and calc
            // {B,C} give {A,B,C}, which is then reduced to leaves.
            members = refMembers.get(dimension.getNumber());
            if (members != null) {
                value.addAll(members);
            }
            members = calcMembers.get(dimension.getNumber());
            if (members != null) {
                value.addAll(members);
            }
            members = view != null ? view.getLeaf(value) : dimension.getLeaf(value);
            // value is cleared because it is reused for the next dimension.
            value.clear();

            // For Metric, members in filterMetric are removed, whereas the other-data query keeps
            // only those members.
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                members.removeAll(filterMetric);
            }

            // An empty member set means no row can match, so no query is sent.
            if (members.isEmpty()) {
                dbInputs.add(new ShrekCubeInput(rowMeta, ShrekOlapServiceHelper.emptyReader()));//index 0
                queryParameter.getStats().addInfo(dimension.getNumber() + " member is null.");
                return dbInputs;
            }
            selectCommandInfo.addFilter(dimension.getNumber(), members.toArray(new String[]{}));
        }



        // The reader opened here passes to the ShrekCubeInput, whose close() closes it.
        ShrekOlapReader reader= ShrekOlapServiceHelper.queryReader(cube.getModelCache().getModelobj(),
                Dataset.of(datasetParameter.getDataset()),selectCommandInfo,queryParameter.getStats());

        dbInputs.add(new ShrekCubeInput(rowMeta,reader));

        return dbInputs;
    }

    @Override
    protected RowMeta getCubeMeta(List<Dimension> dims) {
        List<Field> fieldList =new ArrayList<>();
        // fvalue is always the first column, followed by one string column per non-optimized
        // dimension in list order.
        fieldList.add(new Field("fvalue", DataType.BigDecimalType));
        for (Dimension dim : dims) {
            //优化掉的维度
            if(hasOptimizeDimension(dim.getNumber())){
                continue;
            }
            // User-defined dimensions name their field as 'f' prefixed to the mapped field; others
            // take it from OlapConstant's field map, keyed by dimension number.
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dim)){
                fieldList.add(new Field('f' + dim.getFieldMapped(), dim.getNumber(), getDimDataType(),
                        false));
            }else{
                fieldList.add(new Field((String) OlapConstant.getFieldMap().get(dim.getNumber()),
                        dim.getNumber(), getDimDataType(),
                        false));
            }

        }

        return new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
    }

    @Override
    protected DataType getDimDataType(){
        // Dimension columns are strings, matching the member numbers that
        // ShrekDimensionMemberInput uses as ids.
        return DataType.StringType;
    }

    @Override
    protected Input getDimensionMemberInput(IKDOlapRequest queryParam, IKDCube cube, Dimension dimension, IMemberFilter filter,Map<String, Long> dimViews){
        // A new ShrekDimensionMemberInput is created on each call and used only to build the
        // input.
        return new ShrekDimensionMemberInput().of(queryParam,cube,dimension,filter,dimViews);
    }

}

/*
 * Loads a two-dimension member relation and turns it into row filters for OLAP queries.
 * loadRelation must run first: it loads the relation record, then fills the row data from a shared
 * JSON cache or from the database. That data is a list of string arrays whose first entry is a
 * header of dimension short numbers and whose other entries hold member numbers in the same column
 * order. getFilter and the dimension and organisation lookups all read that list. The column side
 * always returns null here.
 */
package kd.epm.eb.olap.impl.metadata;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.AbstractCacheServiceHelper;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public class Relation extends AbstractCacheServiceHelper implements IRelation{

	private final IModelCacheHelper modelCacheHelper;
	protected IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}
	
	/**
	 * Relation record loaded by loadRelation; null when the id gave no record, which makes
	 * loadRelationData and getFilter return null.
	 */
	private DynamicObject relSchema = null;
	protected void setRelSchema(DynamicObject relSchema) {
		this.relSchema = relSchema;
	}
	protected DynamicObject getRelSchema() {
		return relSchema;
	}
	
	/**
	 * Row 0 holds dimension short numbers and rows 1..n hold member numbers aligned to them; null
	 * when nothing is loaded.
	 */
	private List<String[]> relationRowData = null;
	protected void setRelationRowData(List<String[]> relationRowData) {
		this.relationRowData = relationRowData;
	}
	protected List<String[]> getRelationRowData() {
		return relationRowData;
	}
	
	private List<String[]> relationColData = null;
	protected void setRelationColData(List<String[]> relationColData) {
		this.relationColData = relationColData;
	}
	protected List<String[]> getRelationColData() {
		return relationColData;
	}
	
	public Relation(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}
	
	@Override
	public void loadRelation(Long relationId, LogStats stats) {
		if (getModelCacheHelper()==null
			|| relationId==null || relationId==0L
			|| stats==null)	return;
		
		stats.addInfo("begin-load-relationData.");
		// Both data lists are cleared before the reload, so a missing record leaves no data from
		// an earlier relation behind; the end mark is written in the finally block even if loading
		// throws.
		try {
			setRelationRowData(null);
			setRelationColData(null);
		
			setRelSchema(BusinessDataServiceHelper.loadSingle(relationId, "epm_dimensionrelation"));
			if(getRelSchema() != null){
				queryRelationData(relationId, stats);
			}
		} finally {
			stats.add("end-load-relationData.");
		}
	}
	
	@Override
	public boolean hasRelation(){
		// True when the loaded header names at least one dimension.
		return getRelDims().size()>0;
	}
	
	protected void queryRelationData(Long relationId, LogStats stats) {
		if (getModelCacheHelper()==null
				|| relationId==null || relationId==0L)	return;
		
		setRelationRowData(loadRelationDataCache(relationId, stats));
	}
	
	/**
	 * Relation data is cached as JSON strings in one map under a fixed key, with one entry per
	 * relation id; a hit is parsed back into a list of string arrays.
	 */
	protected List<String[]> loadRelationDataCache(Long relationId, LogStats stats) {
		if (getModelCacheHelper()==null
				|| relationId==null || relationId==0L){
			return null;
		}
		String _relationId = relationId.toString();
		Map<String, String> relationDataMap = get("BUDGET_RELATION_DATA", Map.class);
		if (relationDataMap==null) {
			relationDataMap = Maps.newHashMapWithExpectedSize(32);
		}
		String relationJson = relationDataMap.get(_relationId);
		List<String[]> relationData = null;
		if (StringUtils.isNotEmpty(relationJson)){
			stats.addInfo("begin-load-cache.");
			JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, String[].class);
			relationData = JSONUtils.parse(relationJson, javaType);
			stats.add("end-load-cache.");
		} else {
			stats.addInfo("begin-load-db.");
			relationData = this.loadRelationData(modelCacheHelper, stats);
			// On a miss the database result is stored as JSON, or as null when nothing was found;
			// a null entry fails the isNotEmpty check, so the next call reads the database again.
			relationJson = relationData!=null ? JSONUtils.toString(relationData) : null;
			relationDataMap.put(_relationId, relationJson);
			put("BUDGET_RELATION_DATA", relationDataMap);
			stats.add("end-load-db.");
		}
		return relationData;
	}
	
	/**
	 * Builds a two-column select over active rows (fstatus '1') of the given relation, using
	 * column names from getColumnField.
	 */
	protected List<String[]> loadRelationData(IModelCacheHelper modelCacheHelper, LogStats stats) {
		if(modelCacheHelper==null
				|| getRelSchema() == null
				|| stats==null)	return null;
		
		stats.addInfo("begin-load-relation.");
		
		Long dim1Id = getRelSchema().getLong("dimension1.id");
		Long dim2Id = getRelSchema().getLong("dimension2.id");
		if (dim1Id==null || dim2Id==null || dim1Id==0L || dim2Id==0L)	return null;
		Dimension dimension1 = modelCacheHelper.getDimension(dim1Id);
		Dimension dimension2 = modelCacheHelper.getDimension(dim2Id);
		
		if(dimension1==null || dimension2==null)	return null;
		Long viewId1 = getRelSchema().getLong("dimensionview1.id");
		Long viewId2 = getRelSchema().getLong("dimensionview2.id");
		String columnField1 = getColumnField(dimension1, true);
		String columnField2 = getColumnField(dimension2, false);
		
		SqlBuilder sql = new SqlBuilder();
		sql.append("select ");
		sql.append(columnField1).append(", ").append(columnField2);
		sql.append(" from t_eb_dimmemberrelation where frelationid = ?", new Object[] { getRelSchema().getLong("id")});
		sql.append(" and fstatus = '1'");
		
		
		List<String[]> relationData = Lists.newLinkedList();
		// The header row uses each dimension's short number, so later filters can look up query
		// members by short number.
		relationData.add(new String[]{dimension1.getShortNumber(), dimension2.getShortNumber()});
		try (DataSet ds = DB.queryDataSet("queryRelationData", BgBaseConstant.epm, sql)){
			for(Row row : ds){
				Member member1 = dimension1.getMember(viewId1, row.getLong(columnField1));
				Member member2 = dimension2.getMember(viewId2, row.getLong(columnField2));
				// Rows whose ids do not resolve to a member in the configured view are dropped.
				if(member1!=null && member2!=null){
					relationData.add(new String[]{member1.getNumber(), member2.getNumber()});
				}
			}
		}
		
		// A list holding only the header means no usable pairs, so null is returned instead.
		if(relationData == null || relationData.size() <= 1){
			relationData = null;
		}
		
		stats.add("end-load-relation.");
		return relationData;
	}
	
	/**
	 * User-defined dimensions share the generic fcustomdim1 or fcustomdim2 column, picked by
	 * position (hasOne true for the first dimension); other dimensions use "f" plus the dimension
	 * number.
	 */
	private String getColumnField(Dimension dimension, boolean hasOne){
		String columnField;
		if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
			columnField = hasOne ? "fcustomdim1" : "fcustomdim2";
		}else{
			columnField = "f" + dimension.getNumber();
		}
		return columnField;
	}

	@Override
	public Set<String> getRelDims(){
		Set<String> relDims = Sets.newHashSetWithExpectedSize(32);
		Set<String> rowDims = getRowDims();
		Set<String> colDims = getColDims();
		
		if(rowDims!=null) relDims.addAll(rowDims);
		if(colDims!=null) relDims.addAll(colDims);
		
		return relDims;
	}
	
	@Override
	public List<String[]>[] getFilter(Set<String> refCurrOrg, IKDQuery query, boolean hasOrgUnit, LogStats stats){
		
		if(getRelSchema() == null
				|| query==null
				|| stats==null)	return null;
		
		stats.addInfo("begin-getFilter.");

		List<String[]> rowFilter = getRowFilter(refCurrOrg, query, hasOrgUnit, stats);
		List<String[]> colFilter = getColFilter(refCurrOrg, query, hasOrgUnit, stats);
		
		if(rowFilter==null 
			&& colFilter==null)	return null;
		
		// Slot 0 takes the column filter and slot 1 the row filter; the column filter is always
		// null here, so the result is null whenever the row filter is null.
		@SuppressWarnings("unchecked")
        List<String[]>[] filters = (List<String[]>[])new List[2];
		filters[0] = colFilter;
		filters[1] = rowFilter;
		
		stats.add("end-getFilter.");
		return filters;
	}
	
	@Override
	public Set<String> getRowDims(){
		List<String[]> relationData = getRelationRowData();
		if(relationData == null || relationData.isEmpty())	return null;
		
		String[] relDims = relationData.get(0);
		if(relDims == null || relDims.length <= 0)	return null;
		
		Set<String> relDimSet = Sets.newLinkedHashSetWithExpectedSize(relDims.length);
		for (String relDim : relDims) {
			relDimSet.add(relDim);
		}
		return relDimSet;
	}
	
	private List<String[]> getRowFilter(Set<String> refCurrOrg, IKDQuery query, boolean hasOrgUnit, LogStats stats){
		return this.getFilterData(refCurrOrg, query, hasOrgUnit, true, stats);
	}
	
	private List<String[]> getFilterData(Set<String> refCurrOrg, IKDQuery query, boolean hasOrgUnit, boolean hasRow, LogStats stats){
		if(getRelSchema() == null
				|| query==null
				|| query.getDimension().isEmpty())	return null;
		
		List<String[]> relationData = hasRow ? getRelationRowData() : getRelationColData();
		if(relationData == null || relationData.isEmpty())	return null;
		
		String[] relDims = relationData.get(0);
		if(relDims == null || relDims.length == 0)	return null;
		
		// Each relation dimension is mapped to the member numbers the query selects for it.
		Map<String, Set<String>> memberMap = Maps.newHashMapWithExpectedSize(relDims.length);
		for (String relDim : relDims) {
			memberMap.put(relDim, query.getMemberNumsByShort(relDim));
		}
		
		// The entity set is created if absent; when the query selects no entities it takes
		// refCurrOrg, otherwise it is cut down to the entities also in refCurrOrg.
		if(refCurrOrg != null){
			Set<String> tmpOrg = memberMap.computeIfAbsent(SysDimensionEnum.Entity.getShortNumber(), (key) ->  Sets.newLinkedHashSet());
			if(tmpOrg.isEmpty()){
				tmpOrg.addAll(refCurrOrg);
			}else{
				tmpOrg.retainAll(refCurrOrg);
			}
		}
		
		// Each pass keeps the header and only the rows whose value in column i is in that
		// dimension's member set, so a row survives only if every column matches. For example,
		// header {A,B} with rows {a1,b1},{a2,b2} and members A={a1}, B={b1,b2} leaves header plus
		// {a1,b1}.
		List<String[]> filter = Lists.newArrayListWithCapacity(relationData.size());
		List<String[]> tmpList = Lists.newArrayListWithCapacity(relationData.size());
		filter.addAll(relationData);
		int dimCount = relDims.length;
		for (int i = 0; i < dimCount; i++) {
			Set<String> filterSet = memberMap.get(relDims[i]);
			tmpList.add(relDims);//添加维度行
			int filterCount = filter.size();
			for (int j = 1; j < filterCount; j++) {
				String[] relData = filter.get(j);
				if(filterSet.contains(relData[i]))
					tmpList.add(relData);
			}
			filter.clear();
			filter.addAll(tmpList);
			tmpList.clear();
		}
		
		// Without an organisation unit in the query, the entity column is removed from the result
		// when the relation includes the entity dimension.
		if(!hasOrgUnit && this.hasOrgRelation()){
			this.filterOrgData(filter);
		}
		
		return filter;
	}
	
	/**
	 * Removes the entity column from every entry, header included, replacing the list contents in
	 * place. For example, header {A, Entity, B} gives orgIndex 1, and each entry becomes {A, B} by
	 * copying the part before the entity column and the part after it.
	 */
	private void filterOrgData(List<String[]> relationData) {
		if(relationData == null || relationData.isEmpty())
			return;
		int orgIndex = -1;
		String[] relDims = relationData.get(0);
		if(relDims == null)
			return;
		
		int dimCount = relDims.length;
		for (int i = 0; i < dimCount; i++) {
			if(SysDimensionEnum.Entity.getShortNumber().equals(relDims[i])){
				orgIndex = i;
				break;
			}
		}
		
		//处理实体维的关联键
		if(orgIndex >= 0){
			List<String[]> tmpList = Lists.newArrayListWithCapacity(relationData.size());
			// A leading or trailing entity column needs only one copy; the middle case joins the
			// two slices around it.
			if(orgIndex == 0){
				for (String[] data : relationData) {
					String[] tmpData = new String[data.length-1];
					System.arraycopy(data, 1, tmpData, 0, tmpData.length);
					tmpList.add(tmpData);
				}
			}else if(orgIndex == relDims.length-1){
				for (String[] data : relationData) {
					String[] tmpData = new String[data.length-1];
					System.arraycopy(data, 0, tmpData, 0, tmpData.length);
					tmpList.add(tmpData);
				}
			}else{
				for (String[] data : relationData) {
					String[] tmpData = new String[data.length-1];
					System.arraycopy(data, 0, tmpData, 0, orgIndex);
					System.arraycopy(data, orgIndex+1, tmpData, orgIndex, tmpData.length-orgIndex);
					tmpList.add(tmpData);
				}
			}
			relationData.clear();
			relationData.addAll(tmpList);
			tmpList.clear();
		}
	}
	
	@Override
	public Set<String> getColDims(){
		return null;
	}
	
	private List<String[]> getColFilter(Set<String> refCurrOrg, IKDQuery query, boolean hasOrgUnit, LogStats stats){
		return null;
	}
	
	@Override
	public boolean hasOrgRelation(){
		// Worked out on the first call and kept in the field afterwards; later loadRelation calls
		// do not reset it.
		if(hasOrgRelation==null){
			Set<String> relDims = getRelDims();
			hasOrgRelation = relDims.contains(SysDimensionEnum.Entity.getShortNumber());
		}
		return hasOrgRelation;
	}
	private Boolean hasOrgRelation = null;
	
	@Override
	public Set<String> getOrgRelation(){
		if(!this.hasOrgRelation()){
			return Collections.emptySet();
		}
		Set<String> orgMembers = Sets.newLinkedHashSet();
		List<String[]> rowFilters = this.getRelationRowData();
		if(rowFilters == null || rowFilters.size() <= 1){
			return orgMembers;
		}
		String[] relDims = rowFilters.get(0);
		int dimCount = relDims.length;
		for (int i = 0; i < dimCount; i++) {
			if(SysDimensionEnum.Entity.getShortNumber().equals(relDims[i])){
				int filterCount = rowFilters.size();
				for (int j = 1; j < filterCount; j++) {
					orgMembers.add(rowFilters.get(j)[i]);
				}
			}
		}
		return orgMembers;
	}
	
	@Override
	public Set<String> getRefCurrOrg(QueryParameter parameter, Map<String, Set<String>> refMemberByCalc) {
		Set<String> refCurrOrg = new HashSet<>();
		refCurrOrg.addAll(parameter.getRefOrgUnits());
		if(refMemberByCalc!=null) {
			Set<String> refOrgByCalc = refMemberByCalc.get((SysDimensionEnum.Entity.getNumber()));
			if(refOrgByCalc!=null) {
				refCurrOrg.addAll(refOrgByCalc);
			}
		}
		return refCurrOrg;
	}
}

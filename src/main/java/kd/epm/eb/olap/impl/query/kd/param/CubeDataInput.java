/*
 * Supplies aggregated fact rows for one non-leaf organisation member as an algo input. The static
 * of factory decides whether a member qualifies, then builds a cache id and a SQL query that sums
 * values over the member's closure-table descendants. On the first createIterator call, rows come
 * from the named CachedDataSet, or the query runs and its result is cached for eight hours. The
 * rows are copied into memory in rowMeta field order, and later calls reuse that copy.
 * closeCacheSet rebuilds the same cache ids to release the cached sets.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.param.AbstractInput;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/**
 * <p>
 *        按组织成员汇总查询立方体数据的input，查询结果按cacheId缓存
 */

public class CubeDataInput extends AbstractInput{
	private static final Log log=LogFactory.getLog(CubeDataInput.class);
	
	private String cacheId;
	private String sql;
	private Object[] sqlParams;
	/**
	 * Null until the first createIterator call, then it holds every row; close resets it to null.
	 */
	private List<Object[]> dataSet;
	private RowMeta rowMeta;

	public CubeDataInput(Member orgMember,String cacheId,String sql,Object[] sqlParams,RowMeta rowMeta) {
		this.cacheId=cacheId;
		this.sql =sql;
		this.sqlParams = sqlParams;
		this.rowMeta = rowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
	
	public Iterator<Object[]> createIterator(){
		if(dataSet == null){
			long begin=System.nanoTime();
			log.info("budget-olap-log : begin read cube data.");
			CachedDataSet cacheSet=null;
			try{
				// A missing cache is reported through AlgoException; it is logged and treated like
				// a null or empty cache.
				cacheSet=Algo.getCacheDataSet(cacheId);
			}catch(AlgoException ex){
				log.info("budget-olap-log : not find cacheDataSet. cacheId ="+cacheId);
			}
			if(cacheSet==null||cacheSet.getRowCount()==0){
				// The query has a single ? bound to the organisation member id passed in by of.
				// The result is cached under cacheId so that later inputs for the same member
				// reuse it.
				try(DataSet ds = DB.queryDataSet("query cubeData", DBRoute.of("epm"), sql,sqlParams);
				){
					CacheHint hint= new CacheHint();
					hint.setCacheId(cacheId);
					hint.setTimeout(8, TimeUnit.HOURS);
					cacheSet=ds.cache(hint);
				}
			}else{
				log.info("budget-olap-log : load from cacheId = "+cacheId+"; size ="+cacheSet.getRowCount());
			}
			Row row = null;
			Object[] obj = null;
			dataSet = new LinkedList<>();
			Iterator<Row> rows = cacheSet.iterator(0, cacheSet.getRowCount());
			while(rows.hasNext()){
				row = rows.next();
				obj = new Object[rowMeta.getFieldCount()];
				for(int x=0,xn=rowMeta.getFieldCount(); x<xn; x++){
					// Values are read by field name, so rowMeta names must match the select
					// aliases, such as the column names and fvalue.
					obj[x] = row.get(rowMeta.getField(x).getName());
				}
				dataSet.add(obj);
			}
			long use=System.nanoTime()-begin;
			log.info("budget-olap-log : end read cube data. use="+TimeUnit.NANOSECONDS.toMillis(use)+"ms.");
		}
		
		return dataSet.iterator();
	}

	@Override
	public void close() {
		if (dataSet != null) {
			dataSet.clear();
		}
		dataSet=null;
		rowMeta = null;
	}
	public static CustomizedInput of(Member orgMember,IKDCube cube,String factTable,RowMeta rowMeta){
		// Returns null, not an input, when an argument is missing or the member should not be
		// cached, so callers must fall back to another input.
		if(orgMember==null||cube==null||factTable==null)return null;
		//级次超过缓存级次,或者是明细成员,不做缓存
		if(orgMember.isLeaf()||orgMember.getLevel()>getCacheLevel())return null;
		String cacheId=getCacheId(cube.getId(),factTable,orgMember.getNumber());
		return new CubeDataInput(orgMember,cacheId,getQuerySql(orgMember,factTable,cube),new Object[]{orgMember.getId() },rowMeta);
	}
	/**
	 * Joins the three parts with '!', so cube c1, table t_fact and org ORG01 give c1!t_fact!ORG01.
	 * closeCacheSet depends on this exact format to find the same cache.
	 */
	private static String getCacheId(String cubeId,String factTable,String orgUnitNum) {
		StringBuilder cacheId = new StringBuilder();
		cacheId.append(cubeId);
		cacheId.append('!').append(factTable);
		cacheId.append('!').append(orgUnitNum);
		return cacheId.toString(); 
	}
	public static int getCacheLevel(){
		return BgParamUtils.getCacheOrgLevel();
	}
	
	private static String getQuerySql(Member member,String factTable,IKDCube cube){
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		Dimension orgDim=cube.getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
		List<Dimension> dimensions=cube.getModelCache().getDimensionList();
		for(Dimension dimension:dimensions){
			if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
				continue;
			}
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				// The select list and the group by list go through the same loop over dimensions,
				// so their columns match in order. Entity is left out because its rows are summed
				// across the closure table.
				sql.append("t.").append(dimension.getFieldMapped()).append(',');
			}else {
				sql.append("t.").append(OlapConstant.getFieldMap().get(dimension.getNumber())).append(',');
			}
		}
		sql.append("sum(t.fvalue) as fvalue");
		sql.append(" from ").append(factTable).append(" t ");
		sql.append(" join ").append(OlapTableUtils.getDimClosureTable(cube.getId(),orgDim,null))
		.append(" c on t.forgunitid = c.fchild ");
		// The closure table links an ancestor fid to each fchild, so filtering on the member's id
		// sums the fact rows of all its descendant units.
		sql.append(" where c.fid = ?");
		sql.append(" group by ");
		for(Dimension dimension:dimensions){
			if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
				continue;
			}
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				sql.append("t.").append(dimension.getFieldMapped()).append(',');
			}else {
				sql.append("t.").append(OlapConstant.getFieldMap().get(dimension.getNumber())).append(',');
			}
		}
		// Strips the comma after the last group by column.
		sql.setLength(sql.length() -1);
		return sql.toString();
	}
	public static void closeCacheSet(String cubeId,String factTable,String[] memberNums){
		if(cubeId==null||factTable==null||memberNums==null||memberNums.length==0)return;
		CachedDataSet cacheSet=null;
		for (int i = 0,in=memberNums.length; i < in; i++) {
			// Null member numbers are skipped, and a cache that is missing when looked up is
			// ignored, so calling this for ids never cached does no harm.
			if(memberNums[i]==null){
				continue;
			}
			try{
				cacheSet = Algo.getCacheDataSet(getCacheId(cubeId, factTable, memberNums[i]));
				if(cacheSet!=null){
					cacheSet.close();
				}
			} catch (AlgoException e) {
				// 缓存不存在时忽略
			}
		}
	}
	
}

package kd.epm.eb.olap.api.query;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.base.IKDObject;

/**
 * 查询的模型
 */
public interface IKDQuery extends IKDObject {

	/**
	 * 获取视图：维度和视图的映射
	 */
	Map<String, Long> getViews();
	
	/**
	 * 设置视图
	 * @param mapDimView 维度和视图的映射。维度是映射的可选项，不设置视图时，取维度的默认视图；
	 */
	void setViews(Map<String, Long> mapDimView);
	
	/**
	 * 获取维度的集合
	 */
	List<Dimension> getDimension();

	/**
	 * 添加查询维度。
	 * @param dim
	 */
	void addDimension(Dimension dim);
	
	void addDimension(List<Dimension> dims);
	
	/**
	 * Each float row is one array of dimensions; getFloatRows returns these arrays as a list.
	 */
	void addFloatRow(Dimension[] row);
	
	List<Dimension[]> getFloatRows();
	
	// 设置需要浮点的列
	void addFloatCol(Dimension col);
	/**
	 * Bulk form of addFloatCol.
	 */
	void addFloatCols(List<Dimension> cols);
	List<Dimension> getFloatCols();
	/**
	 * Float column sections are member arrays, kept apart from the float column dimensions above.
	 */
	void setFloatColSection(List<Member[]> cols);
	List<Member[]> getFloatColSection();
	
	/**
	 * Resets the query model.
	 */
	void clear();
	
	/**
	 * 获取指定维度上的成员集合。
	 * @param dimNum 维度的number。
	 * @return
	 */
	Set<String>  getMemberNums(String dimNum);
	
	/**
	 * 获取指定维度上的成员集合。
	 * @param dimNum 维度的number。
	 * @return
	 */
	Set<String>  getMemberNumsByShort(String dimNum);
	
	/**
	 * unconditional copy
	 */
	IKDQuery copy();
	
	/**
	 * copy，将复制的维度成员限制在参数范围内。
	 * @param memberNums 维度成员的number。
	 * @return
	 */
	IKDQuery copy(Set<String> memberNums);
	
	/**
	 * copy，将复制的维度成员限制在参数范围内。
	 * @param mapMembers 维度成员的集合。
	 * @return
	 */
	IKDQuery copy(Map<String, List<Member>> mapMembers);
	

}

/*
 * Business rule contract giving a left MDX for dimensions, a right MDX for the value, and the
 * referenced dimensions; by default it takes all leaf features and no member scope.
 */
package kd.epm.eb.olap.api.rule;

import java.util.List;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MemberScope;
import kd.epm.eb.common.model.Dimension;

/**
 *	业务规则接口
 */
public interface IKDBizRule {
	/**
	 * @return 业务规则中维度的mdx
	 */
	public String getMdxLeft();
	
	/**
	 * @return 业务规则中值的mdx
	 */
	public String getMdxRight();
	
	/**
	 * @return 业务规则对应的维度
	 */
	List<Dimension> getRefDimension();
	
	/**
	 * @return 子节点特征
	 */
	default LeafFeature getLeafFeature() {
		return LeafFeature.ALL;
	}
	
	/**
	 * @return 成员范围，默认为null
	 */
	default MemberScope getMemberScope() {
		return null ;
	}
}

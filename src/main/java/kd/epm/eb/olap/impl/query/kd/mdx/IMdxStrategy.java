package kd.epm.eb.olap.impl.query.kd.mdx;

import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * <p>
 *        生成查询mdx的策略
 */
public interface IMdxStrategy {

	/**
	 * 生成单个查询的mdx
	 * @param cubeName schema中cube的名称
	 * @param query 查询
	 * @return mdx，查询无可取数的成员时返回null
	 */
	String getMdx(String cubeName, IKDQuery query);
}

/*
 * Builds the MDX for one sub-query. Optimized dimensions are skipped, and a dimension with a
 * single member of range ONLY goes into the where tuple. All other dimensions become member sets
 * that are crossjoined onto the rows or columns axis. Placement follows the relation's row and
 * column dimensions when they exist and otherwise alternates between the two axes. Measures always
 * lead the columns axis, and both axes are non empty. A null return tells the caller to skip the
 * sub-query.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;

/**
 * <p>
 *        默认mdx策略：单成员维度放入where，多成员维度按关系放入行、列，度量放在列上
 */
public class MdxStrategy implements IMdxStrategy {

	private IParamConfig paramConfig;

	private IRelation relation;

	public MdxStrategy(IParamConfig paramConfig, IRelation relation) {
		this.paramConfig = paramConfig;
		this.relation = relation;
	}

	@Override
	public String getMdx(String cubeName, IKDQuery query) {
		if (cubeName == null || query == null || query.getDimension().isEmpty()) {
			return null;
		}
		Set<String> rowDims = null, colDims = null;
		if (relation != null && relation.hasRelation()) {
			rowDims = relation.getRowDims();
			colDims = relation.getColDims();
		}

		List<Dimension> whereDims = new ArrayList<>();
		StringBuilder rows = new StringBuilder();
		StringBuilder cols = new StringBuilder();
		int setCount = 0;
		for (Dimension dimension : query.getDimension()) {
			// 优化掉的维度取默认成员，不参与mdx
			if (paramConfig != null && paramConfig.hasOptimizeDimension(dimension.getNumber())) {
				continue;
			}
			List<Member> members = new ArrayList<>(dimension.getMembers().size());
			for (Member member : dimension.getMembers()) {
				if (member != null && !member.isIgnore()) {
					members.add(member);
				}
			}
			// 维度下无可查询成员（如全部为文本度量），不查询
			if (members.isEmpty()) {
				// One dimension with no queryable member makes the whole sub-query return null.
				return null;
			}
			// A single member with range ONLY is a fixed slice, so it goes into the where tuple
			// instead of onto an axis.
			if (members.size() == 1 && members.get(0).getRange() == RangeEnum.ONLY.getIndex()) {
				whereDims.add(dimension);
				continue;
			}
			StringBuilder set = new StringBuilder();
			// If none of the dimension's members can be written, the sub-query is abandoned.
			if (!appendSet(set, dimension, members)) {
				return null;
			}
			boolean onCol;
			if (colDims != null && colDims.contains(dimension.getShortNumber())) {
				onCol = true;
			} else if (rowDims != null && rowDims.contains(dimension.getShortNumber())) {
				onCol = false;
			} else {
				// Without relation placement, dimensions alternate: the first goes to rows, the
				// second to columns, the third to rows, and so on. The counter advances only for
				// dimensions placed this way.
				onCol = setCount++ % 2 == 1;
			}
			StringBuilder axis = onCol ? cols : rows;
			if (axis.length() > 0) {
				axis.append(" * ");
			}
			axis.append(set);
		}

		StringBuilder mdx = new StringBuilder("select non empty ");
		MdxUtils.appendMeasures(mdx);
		// Column dimensions are crossjoined after the measures, for example "measures * {…}" on
		// columns.
		if (cols.length() > 0) {
			mdx.append(" * ").append(cols);
		}
		mdx.append(" on columns");
		if (rows.length() > 0) {
			mdx.append(", non empty ").append(rows).append(" on rows");
		}
		mdx.append(" from ").append(cubeName);
		StringBuilder where = new StringBuilder();
		MdxUtils.appendTuple(where, whereDims);
		if (where.length() > 0) {
			mdx.append(" where ").append(where);
		}
		return mdx.toString();
	}

	/**
	 * 组装维度成员集合 {}，跳过重复及无法表达的成员
	 */
	private boolean appendSet(StringBuilder mdx, Dimension dimension, List<Member> members) {
		String dimHeadStr = MdxUtils.getDimensionTag(dimension);
		// Tracks numbers already written, so a duplicate member number appears only once.
		Set<String> numbers = new HashSet<>(members.size());
		mdx.append('{');
		int start = mdx.length();
		for (Member member : members) {
			if (!numbers.add(member.getNumber())) {
				continue;
			}
			int length = mdx.length();
			MdxUtils.appendMember(mdx, dimHeadStr, member);
			// A comma is added only when appendMember actually wrote something, so a member that
			// cannot be expressed leaves no stray separator.
			if (mdx.length() > length) {
				mdx.append(',');
			}
		}
		// If nothing was written after '{', the method returns false; otherwise the trailing comma
		// is replaced by '}'.
		if (mdx.length() == start) {
			return false;
		}
		mdx.setLength(mdx.length() - 1);
		mdx.append('}');
		return true;
	}
}

/*
 * Builds MDX query text by appending into a caller's StringBuilder. The list form of appendSet
 * joins one brace set per dimension with " * ". appendTuple packs every single-member dimension
 * into one parenthesised tuple. Both go through appendMember, which turns a member's range into
 * one or two backtick-quoted references such as `dim`->`num`. Budget period dimensions are
 * reordered by calendar date before their set is written, and that order is stored back on the
 * dimension.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * <p>
 *        数据库元数据工具类，生成数据库的查询Mdx
 */

public class MdxUtils {

	/**
	 * 生成数据库维度编码表达式
	 * @param dimension
	 * @return
	 */
	public static String getDimensionTag (Dimension dimension){
		// Wraps the dimension's short number in backticks, so a short number of Y gives `Y`, the
		// prefix every member reference starts with.
		return "`"+dimension.getShortNumber()+"`";
	}
	
	/**
	 * 组装mdx语句 - 以set【{}】,tuple【()】形式
	 * 大维度【预算维度】- 组装Set形式 即{}
	 * 小维度 - 组装 Tuple形式 即 ()
	 * @param mdx
	 * @param mbgDims
	 */
	public static void appendSet (StringBuilder mdx,List<Dimension> mbgDims){
		// A null builder or an empty list leaves mdx untouched, so the caller must be ready for an
		// empty result.
		if(mdx == null || mbgDims == null || mbgDims.isEmpty()) return;
		
		Dimension mbgDim = null;
		int in = mbgDims.size();
		for (int i = 0; i < in; i++) {
			mbgDim = mbgDims.get(i);
			// Dimensions without members are skipped entirely, so they add neither a set nor a
			// separator.
			if(mbgDim.getMembers().isEmpty())continue;
			appendSet (mdx,mbgDim);
			mdx.append(" * ");
		}

		// Every set is followed by " * ", so the final one is cut off here; two sets become {..} *
		// {..}.
		if(mdx.length() > 0 && " * ".equals(mdx.substring(mdx.length()-3, mdx.length()))){
			mdx.setLength(mdx.length()-" * ".length());
		}
	
		return;
	}
	/**
	 * 组装mdx语句 大维度【预算维度】- 组装Set形式 即{}
	 * @param mdx
	 * @param mbgDim
	 */
	public static void appendSet (StringBuilder mdx,Dimension mbgDim){
		if(mdx == null || mbgDim == null || mbgDim.getMembers().isEmpty()) return;
		
		Member member = null;
		// 查询字段禁重
		Set<String> mdxSet = Sets.newHashSetWithExpectedSize(mbgDim.getMembers().size());
		// 如果是BudgetPeriod维度，按期间对应的日期做特殊排序
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(mbgDim.getNumber())){
			// The sorted list replaces the dimension's own member list, so later readers of this
			// Dimension see the date order, not the original one.
			List<Member> sortMembers = sortMembersByBp(mbgDim.getMembers());
			mbgDim.setMembers(sortMembers);
		}

		String dimHeadStr = getDimensionTag(mbgDim);
		
		mdx.append('{');
		int in = mbgDim.getMembers().size();
		for (int i = 0; i < in; i++) {
			member = mbgDim.getMembers().get(i);
			// Only the first member with a given number is written; later members with that number
			// are dropped whatever their range.
			if(mdxSet.add(member.getNumber())){
				appendMember(mdx, dimHeadStr,member);
				mdx.append(',');
			}
		}
		// Removes the comma written after the last appended member, so the set closes as {a,b}
		// rather than {a,b,}.
		if(mdx.length() > 0){
			mdx.setLength(mdx.length()-",".length());			
		}
		mdx.append('}');
	}
	/**
	 * 预算期间排序：以FY开头的成员按其对应日期升序排列，
	 * 年取12-31，HF1取06-30，HF2取12-30，Q1~Q4依次取03-15、06-15、09-15、12-15，其余按月份取当月1日；
	 * 不以FY开头的成员排在最后
	 * @param members 成员
	 * @return
	 */
	private static List<Member> sortMembersByBp(List<Member> members) {
		// Numbers look like FY plus four year digits, optionally followed by a dot and a suffix.
		// Each FY number is mapped to a timestamp and the map is sorted by it; everything else is
		// kept for the end.
		List<String> memberNumbers = members.stream().map(Member::getNumber).collect(Collectors.toList());
		Map<Long, String> bgMap = new HashMap<>(16);
		String format = "yyyy-MM-dd";
		Set<String> unSortMember = new HashSet<>();
		for (String memberNumber :memberNumbers){
			// Non-FY members are appended after all dated ones, in HashSet order, so their
			// relative order is not fixed.
			if (!memberNumber.startsWith("FY")){
				unSortMember.add(memberNumber);
				continue;
			}
			try {
				// Characters 2 to 5 are the year, so FY2024.Q1 gives 2024; a number shorter than
				// six characters makes substring throw, and that surfaces as a RuntimeException.
				String year = memberNumber.substring(2, 6);
				String suffix = "";

				if (StringUtils.contains(memberNumber, ".")) {
					// The suffix starts after the dot at index 6, so FY2024.Q1 gives Q1 and a bare
					// FY2024 leaves it blank.
					suffix = memberNumber.substring(7);
				}

				if (StringUtils.isBlank(suffix)) {
					String dateStr = year + "-12-31";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}else if (suffix.startsWith("HF1")){
					String dateStr = year + "-06-30";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}else if (suffix.startsWith("HF2")){
					String dateStr = year + "-12-30";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}else if (suffix.startsWith("Q1")){
					String dateStr = year + "-03-15";
					try {
						Date d = DateUtils.parseDate(dateStr,format);
						bgMap.put(d.getTime(), memberNumber);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}else if (suffix.startsWith("Q2")){
					String dateStr = year + "-06-15";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}else if (suffix.startsWith("Q3")){
					String dateStr = year + "-09-15";
					try {
						Date d = DateUtils.parseDate(dateStr,format);
						bgMap.put(d.getTime(), memberNumber);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}else if (suffix.startsWith("Q4")){
					String dateStr = year + "-12-15";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}else {
					// For a suffix matching none of the prefixes above, the month comes from index
					// 8 on. FY2024.M06 gives 2024-06-01, which sorts before Q2 (06-15) and HF1
					// (06-30).
					String dateStr = year + "-" + memberNumber.substring(8) + "-01";
					Date d = DateUtils.parseDate(dateStr,format);
					bgMap.put(d.getTime(), memberNumber);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Sorting by timestamp orders each month's entries as month, then quarter, then half-year,
		// then year. December gives M12 (12-01), Q4 (12-15), HF2 (12-30) and then FY itself
		// (12-31).
		List<String> sortBp = bgMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).collect(Collectors.toList());
		List<Member> sortMembers = new ArrayList<>(16);
		// Each sorted number is matched back to the first Member with that number, keeping the
		// original Member objects.
		for (String s : sortBp){
			for (Member member : members){
				if (s.equals(member.getNumber())){
					sortMembers.add(member);
					break;
				}
			}
		}
		for (String s : unSortMember){
			for (Member member : members){
				if (s.equals(member.getNumber())){
					sortMembers.add(member);
					break;
				}
			}
		}
		return sortMembers;
	} 
	/**
	 * 组装mdx语句 小维度 - 组装 Tuple形式 即 ()
	 * 只处理恰好有一个成员且该成员未被忽略的维度
	 * @param mdx
	 * @param mbgDims
	 */
	public static void appendTuple (StringBuilder mdx,List<Dimension> mbgDims){
		if(mdx == null || mbgDims == null || mbgDims.isEmpty()) return;
		
		Dimension mbgDim = null;
		Member member = null;
		String dimHeadStr = null;
		// The tuple is built in a separate buffer so that nothing, not even "()", is written when
		// no dimension qualifies.
		StringBuilder _mdx = new StringBuilder();
		
		int in = mbgDims.size();
		for (int i = 0; i < in; i++) {
			mbgDim = mbgDims.get(i);
			// Only dimensions with exactly one member form the tuple; dimensions with several
			// members belong in appendSet.
			if(mbgDim.getMembers().size() != 1) continue;
			
			member = mbgDim.getMembers().get(0);
			if(member == null || member.isIgnore())continue;
			dimHeadStr = getDimensionTag(mbgDim);
			appendMember(_mdx, dimHeadStr,member);
			_mdx.append(',');
		}
		if(_mdx.length() > 0){
			_mdx.setLength(_mdx.length()-",".length());			
		}
		// A tuple of a and b is written as (a,b), with no separator in front, so the caller places
		// it relative to other clauses.
		if(_mdx.length() > 0)
			mdx.append('(').append(_mdx).append(')');
	}
	/**
	 * 根据成员的范围和编码组装Mdx语句
	 * @param mdx
	 * @param dimHeadStr
	 * @param member
	 */
	public static void appendMember(StringBuilder mdx, String dimHeadStr,Member member){
		if(mdx == null || dimHeadStr == null || member == null)return;
		
		// The range index decides the form. ONLY gives `d`->`m`, DIRECTSUB_EXCLUDE gives
		// `d`->`m`.Children, and DIRECTSUB gives both joined by a comma. Callers append their own
		// separator afterwards.
		int range = member.getRange();
		
		if(RangeEnum.ONLY.getIndex() == range){
			/*
			 * 仅成员本身
			 */
			mdx.append(dimHeadStr).append("->").append('`').append(member.getNumber()).append('`');
			
		}else if(RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == range){
			/*
			 * 直接下级，不含本身
			 */
			mdx.append(dimHeadStr).append("->").append('`').append(member.getNumber()).append('`');
			//子节点
			{
				mdx.append('.').append("Children");
			}
			
		}else if(RangeEnum.DIRECTSUB.getIndex() == range){
			/*
			 * 本身及直接下级
			 */
			mdx.append(dimHeadStr).append("->").append('`').append(member.getNumber()).append('`');
			// The comma lets the member itself and its children both land in the surrounding set
			// as two elements.
			mdx.append(',');
			
			mdx.append(dimHeadStr).append("->").append('`').append(member.getNumber()).append('`');
			{
				mdx.append('.').append("Children");
			}
			
		}else if(RangeEnum.ALL_EXCLUDE.getIndex() == range
				|| RangeEnum.ALL.getIndex() == range
				|| RangeEnum.PEERS_EXCLUDE.getIndex() == range
				|| RangeEnum.PEERS.getIndex() == range
				|| RangeEnum.ALL_DETAIL.getIndex() == range
				|| RangeEnum.ALL_NOTDETAIL.getIndex() == range
				|| RangeEnum.ANCESTOR.getIndex() == range
				|| RangeEnum.ANCESTOR_EXCLUDE.getIndex() == range
				){
			/*
			 * TODO
			 * 所有下级, 不含 同级, 同级 , 明细, 非明细, 上级 暂不处理
			 */
			
		}
		return;
	
	}
	
	/**
	 * 根据维度 装配 成员
	 * @param mdx
	 * @param dimHeadStr
	 * @param memberNumber
	 */
	public static void appendMember(StringBuilder mdx, String dimHeadStr,String memberNumber){
		if(mdx == null || kd.epm.eb.common.utils.StringUtils.isEmpty(dimHeadStr) || kd.epm.eb.common.utils.StringUtils.isEmpty(memberNumber)) return;
		
		// Unlike the Member overload, this one writes its own trailing comma, so the caller must
		// strip the last one.
		mdx.append(dimHeadStr).append("->").append('`').append(memberNumber).append('`')
		.append(',');
		return;
	}
	
	/**
	 * 根据维度 装配 成员
	 * @param mdx
	 * @param dimHeadStr
	 * @param memberNumber
	 */
	public static void appendDotMember(StringBuilder mdx, String dimHeadStr,String memberNumber){
		if(mdx == null || kd.epm.eb.common.utils.StringUtils.isEmpty(dimHeadStr) || kd.epm.eb.common.utils.StringUtils.isEmpty(memberNumber)) return;
		
		// Writes dim.number with a dot and no backticks or arrow, and also leaves a trailing comma
		// for the caller to remove.
		mdx.append(dimHeadStr).append('.').append(memberNumber)
		.append(',');
		return;
	}
	
	/**
	 * 向mdx中追加取值字段
	 * @param mdx
	 */
	public static void appendMeasures (StringBuilder mdx){
		if(mdx == null) return;
		
		// Always appends the fixed measure set {measures.va}.
		mdx.append('{').append("measures").append('.').append("va").append('}');

	}
}

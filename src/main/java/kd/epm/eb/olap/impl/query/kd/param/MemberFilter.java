/*
 * Narrows the member list of one cube dimension to the members an OLAP request needs, using a
 * query parameter and an OLAP request that must be set first through the two setters. filter
 * chooses a strategy by dimension number. The entity dimension keeps the organizations referenced
 * by the query parameter plus those used in calculations. The budget period dimension keeps
 * periods whose year lies within two years of any requested year. Every other dimension keeps the
 * referenced and calculation members together with their related members and parents. Lookups go
 * through the view when one is given, otherwise through the dimension itself.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public class MemberFilter implements IMemberFilter {
    private static final Log log = LogFactory.getLog(MemberFilter.class);
    /**
     * 查询参数。
     */
    private QueryParameter parameter = null;
    /**
     * 设置查询参数。
     *
     * @param parameter 查询参数
     */
    @Override
    public void setQueryParameter(QueryParameter parameter) {
        // filterOrgUnit reads the referenced organizations from this parameter, so it must be set
        // before an entity dimension is filtered.
        this.parameter = parameter;
    }
    /**
     * 获取查询查询参数。
     *
     * @return 查询参数
     */
    protected QueryParameter getQueryParameter() {
        return this.parameter;
    }

    /**
     * Supplies the per-dimension referenced and calculation member maps and the queries; while it
     * is null, filter hands its input back unchanged.
     */
    private IKDOlapRequest request = null;

    /**
     * 设置Olap Request
     *
     * @param request 请求对象
     */
    @Override
    public void setOlapRequest(IKDOlapRequest request) {
        this.request = request;
    }

    /**
     * 获取Request请求
     *
     * @return 请求对象
     */
    protected IKDOlapRequest getOlapRequest() {
        return this.request;
    }

    /**
     * Only the budget period branch always filters. The entity branch filters only when
     * calculation members exist, and other dimensions use the union of referenced and calculation
     * members.
     */
    @Override
    public List<Member> filter(IKDCube cube, Dimension dimension, View view, List<Member> members) {
        // Without a cube, dimension or request there is nothing to look members up in, so the list
        // passes through as given.
        if (cube == null || dimension == null || null == getOlapRequest()) {
            return members;
        }

        //当前维度参与的计算成员
        Set<String> calcMembers = getOlapRequest().getRefMemberByCalc(cube, true).get(dimension.getNumber());
        // Both maps are keyed by dimension number, so Map.get yields null for a dimension the
        // request does not reference.
        Set<String> refMembers = getOlapRequest().getRefMember().get(dimension.getNumber());

        //单位维度
        if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
            //存在参与计算的组织
            if (null != calcMembers && !calcMembers.isEmpty()) {
                // With no calculation members the entity list stays as given; the plain referenced
                // set is not consulted for this dimension.
                members = filterOrgUnit(cube, dimension, view, members, calcMembers);
            }

        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
            //预算周期维过滤
            members = filterBudgetPeriod(cube, dimension, members, calcMembers);

        } else {
            //普通维度
            Set<String> _refMembers = new LinkedHashSet<>();

            // _refMembers is never null, so when neither set has entries the ordinary dimension
            // ends with an empty list rather than the input list.
            if (null != refMembers && !refMembers.isEmpty()) {
                _refMembers.addAll(refMembers);
            }

            if (null != calcMembers && !calcMembers.isEmpty()) {
                _refMembers.addAll(calcMembers);
            }

            members = filterUserDefined(dimension, view, members, _refMembers);
        }

        return members;
    }

    /**
     * 过滤组织树维度
     *
     * @param cube       体系
     * @param dimension  维度
     * @param view       视图
     * @param members    待过滤的成员
     * @param refMembers 参与查询的主要成员
     * @return 过滤后的成员
     */
    protected List<Member> filterOrgUnit(IKDCube cube, Dimension dimension, View view,
                                         List<Member> members, Set<String> refMembers) {
        // The result is built only from the parameter's organizations and refMembers; the incoming
        // members list acts only as a null guard.
        if (null == cube || null == dimension || null == members
                || null == refMembers || refMembers.isEmpty()) {
            return members;
        }

        Set<String> tmpSet = new LinkedHashSet<>();
        Member member = null;

        List<Member> filter = new LinkedList<>();

        //先添加查询参数中引用的组织
        if (null != view) {
            // Query-parameter organizations come first, in their own order; numbers not found in
            // the view or dimension are skipped.
            for (String orgNumber : getQueryParameter().getRefOrgUnits()) {
                member = view.getMember(orgNumber);
                if (null != member) {
                    filter.add(member);
                }
            }
        } else {
            for (String orgNumber : getQueryParameter().getRefOrgUnits()) {
                member = dimension.getMember(orgNumber);
                if (null != member) {
                    filter.add(member);
                }
            }
        }

        // Seeding tmpSet with every parameter organization, found or not, keeps refMembers from
        // adding the same organization a second time.
        tmpSet.addAll(getQueryParameter().getRefOrgUnits());

        //添加参与查询的组织成员
        for (String orgNumber : refMembers) {
            member = (null != view) ? view.getMember(orgNumber) : dimension.getMember(orgNumber);
            if (null == member) {
                continue;
            }
            // Set.add returns false for a number already seen, so each calculation organization is
            // appended at most once, after the parameter ones.
            if (tmpSet.add(member.getNumber())) {
                filter.add(member);
            }
        }

        return filter;
    }

    /**
     * 过滤预算周期维度。
     *
     * @param cube       体系
     * @param dimension  维度
     * @param members    待过滤的成员
     * @param refMembers 参与查询的主要成员
     * @return 过滤后的成员
     */
    protected List<Member> filterBudgetPeriod(IKDCube cube, Dimension dimension,
                                              List<Member> members, Set<String> refMembers) {
        if (null == cube || null == dimension || null == members) {
            return members;
        }

        List<Member> filter = new LinkedList<>();
        Member member = null;

        //周期范围
        Set<Integer> periodSet = Sets.newLinkedHashSetWithExpectedSize(10);
        // min and max start at opposite extremes so the first parsed year sets both; if no year
        // parses, the range loop below runs from 9997 to 2 and adds nothing.
        int max = 0;
        int min = 9999;
        int year = 0;

        if (null != getOlapRequest()) {
            IKDQuery query = null;
            Set<String> numbers = null;
            // Years are read from every query's budget period numbers and then from the
            // calculation references, all widening one shared min/max range.
            for (int i = 0, in = getOlapRequest().getOlapQuery().getQueries().size(); i < in; i++) {
                query = getOlapRequest().getOlapQuery().getQueries().get(i);
                numbers = query.getMemberNums(SysDimensionEnum.BudgetPeriod.getNumber());
                if (null == numbers) {
                    continue;
                }

                for (String number : numbers) {
                    // substring(2, 6) takes the characters at index 2 to 5, so a number whose four
                    // characters there read 2023 gives year 2023; numbers that fail to parse are
                    // skipped.
                    try {
                        //周期号的第3到第6位是年份
                        year = Integer.parseInt(number.substring(2, 6));

                        if (year > max) {
                            max = year;
                        }

                        if (min > year) {
                            min = year;
                        }
                    } catch (Exception e) {
                        //兼容错误的周期
                    }
                }
            }
        }
        if (null != refMembers && !refMembers.isEmpty()) {
            for (String number : refMembers) {
                try {
                    //周期号的第3到第6位是年份
                    year = Integer.parseInt(number.substring(2, 6));

                    if (year > max) {
                        max = year;
                    }

                    if (min > year) {
                        min = year;
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    //兼容错误的周期
                }
            }
        }

        //前后各多取2年
        for (int i = min - 2; i <= (max + 2); i++) {
            // Example: requested years 2023 and 2024 give min 2023 and max 2024, so periodSet
            // holds 2021 through 2026.
            periodSet.add(i);
        }

        for (int i = 0, in = members.size(); i < in; i++) {
            member = members.get(i);
            // The member whose number equals the dimension's own number is kept whatever the
            // years.
            if (dimension.getNumber().equals(member.getNumber())) {
                filter.add(member);
            } else {
                try {
                    //周期号的第3到第6位是年份
                    year = Integer.parseInt(member.getNumber().substring(2, 6));

                    // Other members survive only when their parsed year is in periodSet, and they
                    // keep the input order.
                    if (periodSet.contains(year)) {
                        filter.add(member);
                    }
                } catch (NumberFormatException e) {
                    //兼容错误的周期
                }

            }
        }

        return filter;
    }

    /**
     * 过滤普通维度.
     *
     * @param dimension  维度
     * @param view       视图
     * @param members    待过滤成员
     * @param refMembers 参与查询的主要成员
     * @return 过滤成功的成员
     */
    protected List<Member> filterUserDefined(Dimension dimension, View view, List<Member> members, Set<String> refMembers) {
        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin filter dimension member - " + dimension.getNumber());

        try {
            // The view is searched instead of the dimension when present; a null result, from a
            // null members list or null refMembers, falls back to the unfiltered input.
            List<Member> filters = filterUserDefined(members, (null != view) ? view : dimension, refMembers);
            if (null == filters) {
                return members;
            } else {
                return filters;
            }
        } finally {
            // Runs in finally so the begin and end entries are logged even when filtering throws.
            stats.addInfo("end filter dimension member.");
            log.info(stats.toString());
        }
    }

    /**
     * 根据参与查询成员过滤普通维度。
     *
     * @param members    待过滤的普通维度成员
     * @param dimension  普通维度
     * @param refMembers 参与查询的主要成员
     * @return 过滤后的普通维度成员
     */
    private List<Member> filterUserDefined(List<Member> members, AbstractTree dimension, Set<String> refMembers) {
        // Returning null rather than an empty list lets the caller tell missing input apart from
        // an empty match.
        if (null == members || null == dimension || null == refMembers) {
            return null;
        }

        Member member = null;
        // members only sizes the collections; the result comes entirely from refMembers and the
        // tree.
        List<Member> filters = Lists.newArrayListWithCapacity(members.size());
        Set<String> filterSet = Sets.newHashSetWithExpectedSize(members.size());

        // For each reference the member is appended, then everything from its getAllMembers, then
        // its getParents entries, with filterSet keeping only the first occurrence of each number;
        // unknown numbers add nothing. Example: references A and B sharing parent P yield A, A's
        // members, P, B, B's members, with no second P.
        for (String memberNumber : refMembers) {
            member = dimension.getMember(memberNumber);
            if (null == member) {
                continue;
            }

            if (filterSet.add(member.getNumber())) {
                filters.add(member);
            }

            for (Member children : member.getAllMembers()) {
                if (null == children) {
                    continue;
                }

                if (filterSet.add(children.getNumber())) {
                    filters.add(children);
                }
            }

            for (Member parent : dimension.getParents(memberNumber)) {
                if (null == parent) {
                    continue;
                }

                if (filterSet.add(parent.getNumber())) {
                    filters.add(parent);
                }
            }
        }

        return filters;
    }
}

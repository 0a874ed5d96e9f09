/*
 * Builds a string key-value parameter map for one OLAP request against one cube. initParams
 * collects the account and version numbers that the request and its queries reference. It resolves
 * the fact data tables for every version and account pair and stores them as JSON under
 * DATA_FACT_TABLES and DATA_FACT_ACCOUNT. It also sets HAS_ORG_DIMENSION when entity members are
 * referenced. Readers such as ParamCheck fetch these values with getParamValue, so initParams must
 * run first.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

public class ParamManager {

    protected static final Log log = LogFactory.getLog(ParamManager.class);

    /**
     * Returns a new, empty manager on every call, so no parameters are shared between instances.
     */
    public static ParamManager get() {
        return new ParamManager();
    }

    /**
     * 参数字典。
     *
     * @see ConcurrentHashMap
     */
    private Map<String, String> params = new ConcurrentHashMap<>();

    /**
     * 获取指定键的键值对。
     *
     * @param key 键值对的键
     * @return 键所对应的键值
     */
    public String getParamValue(String key) {
        return params.get(key);
    }

    /**
     * 设置指定键的键值。
     *
     * @param key   键
     * @param value 键值
     */
    public void setParam(String key, String value) {
        // A null key is ignored rather than stored.
        if (key == null) {
            return;
        }
        params.put(key, value);
    }

    /**
     * 初始化参数字典的各键值。
     *
     * @param cube    体系
     * @param request 请求
     * @return 当前参数管理器
     */
    public ParamManager initParams(IKDCube cube, IKDOlapRequest request) {
        // Both arguments are required; a missing one fails with a business exception instead of
        // leaving a half-filled map.
        if (cube == null || request == null) {
            throw new KDBizException(ResManager.loadKDString("参数初始化错误，体系或者请求为空。", "ParamManager_0",
                    "epm-eb-olap", new Object[0]));
        }

        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-initParams");

        Long cubeId = Long.valueOf(cube.getId());
        // factKeyMap is passed, together with factCacheMap and factIndexMap created below, to
        // every getFactDataTable call, so all version and account pairs share one set of caches;
        // factIndexMap is also what gets serialized as DATA_FACT_ACCOUNT.
        Map<String, String> factKeyMap = OlapTableUtils.queryFactTableKey(Long.valueOf(cube.getId()));
        stats.add("end queryFactTable.");

        //事实表缓存
        Map<String, Set<String>> factCacheMap = new HashMap<>();

        //参与查询的科目
        Set<String> refAccounts = new HashSet<>();
        //存在引用的版本
        Set<String> refVersions = new HashSet<>();

        // Accounts and versions come from these calculation references and from each non-null
        // query below, merged in hash sets so repeated numbers collapse.
        Map<String, Set<String>> refMembers = request.getRefMemberByCalc(cube, false);
        stats.add("end parse ref members.");

        if (refMembers != null) {
            //过滤引用科目的临时变量
            Set<String> tmpRefAccountNums = refMembers.get(SysDimensionEnum.Account.getNumber());
            if (tmpRefAccountNums != null) {
                refAccounts.addAll(tmpRefAccountNums);
            }
            //过滤引用的版本临时变量
            Set<String> tmpRefVersionNums = refMembers.get(SysDimensionEnum.Version.getNumber());
            if (tmpRefVersionNums != null) {
                refVersions.addAll(tmpRefVersionNums);
            }
        }

        IKDQuery query = null;
        Set<String> accounts = null;
        Set<String> versions = null;
        for (int i = 0, in = request.getOlapQuery().getQueries().size(); i < in; i++) {
            query = request.getOlapQuery().getQueries().get(i);
            if (query == null) {
                continue;
            }

            accounts = query.getMemberNums(SysDimensionEnum.Account.getNumber());
            if (accounts != null) {
                refAccounts.addAll(accounts);
            }
            versions = query.getMemberNums(SysDimensionEnum.Version.getNumber());
            if (versions != null) {
                refVersions.addAll(versions);
            }
        }

        stats.addInfo("accountNs =" + Arrays.toString(refAccounts.toArray(new String[refAccounts.size()])));
        stats.addInfo("versionNums =" + Arrays.toString(refVersions.toArray(new String[refVersions.size()])));

        Member account = null;
        Member version = null;
        Map<Long, Set<String>> datasetIdMap = new HashMap<>();
        Set<String> datasetTabs = null;
        //保存不存在或未关联数据集的科目
        Set<String> errorAccounts = Sets.newHashSetWithExpectedSize(refAccounts.size());
        //数据事实表索引缓存
        Map<String, Set<Long>> factIndexMap = Maps.newHashMapWithExpectedSize(32);
        Dimension accountDim = cube.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        Dimension versionDim = cube.getModelCache().getDimension(SysDimensionEnum.Version.getNumber());
        //按版本和科目过滤事实表
        for (String versionNum : refVersions) {
            // The work is versions times accounts; with no referenced version or account the loop
            // does nothing and both stored maps stay empty.
            version = versionDim.getMember(versionNum);
            for (String accountNum : refAccounts) {
                account = accountDim.getMember(accountNum);
                // Accounts that are unknown or have a null or zero dataset id are only recorded
                // and logged, once each even across versions; they add no table and do not stop
                // initialization.
                if (account == null || account.getDatasetId() == null || account.getDatasetId() == 0l) {
                    errorAccounts.add(accountNum);
                    continue;
                }

                //取科目和版本对应的事实表，为空时抛出异常
                Set<String> tmpFact;

                // When Shrek is started no fact table is looked up, but the account's dataset id
                // is still registered with an empty table set.
                if (ShrekOlapServiceHelper.isStartShrek()) {
                    tmpFact = Collections.emptySet();
                } else {
                    tmpFact = OlapTableUtils.getFactDataTable(cubeId, account, version, factKeyMap, factCacheMap, factIndexMap);
                    // Outside that mode every valid pair must resolve to at least one table,
                    // otherwise the whole initialization fails.
                    if (tmpFact == null || tmpFact.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("olap查询错误，数据事实表查询错误。", "ParamManager_1",
                                "epm-eb-olap", new Object[0]));
                    }
                }

                // Tables are grouped by the account's dataset id, so accounts sharing a dataset
                // merge into one insertion-ordered set.
                datasetTabs = datasetIdMap.computeIfAbsent(account.getDatasetId(), k -> Sets.newLinkedHashSet());
                datasetTabs.addAll(tmpFact);
            }
        }
        stats.add("end filter factTable.");

        setParam("DATA_FACT_TABLES", JSONUtils.toString(datasetIdMap));
        setParam("DATA_FACT_ACCOUNT", JSONUtils.toString(factIndexMap));

        // This time the plain reference map is read, not the calculation one.
        refMembers = request.getRefMember();
        if (refMembers != null) {
            Set<String> orgNumbers = refMembers.get(SysDimensionEnum.Entity.getNumber());
            if (orgNumbers != null && !orgNumbers.isEmpty()) {
                // Only the string true is ever stored, and only when entity members are
                // referenced; ParamCheck.hasOrgDim tests its presence alone.
                setParam("HAS_ORG_DIMENSION", Boolean.TRUE.toString());
            }
        }
        if (!errorAccounts.isEmpty()) {
            stats.addInfo("errorAccounts = "
                    + Arrays.toString(errorAccounts.toArray(new String[errorAccounts.size()])));
        }
        stats.addInfo("end-initParams.");
        log.info(stats.toString());
        // Returning this lets creation and initialization chain, as in
        // ParamManager.get().initParams(cube, request).
        return this;
    }
}

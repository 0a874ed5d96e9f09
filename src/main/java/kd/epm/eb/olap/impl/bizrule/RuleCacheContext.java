/*
 * Serves the business rules of one control range from a process-local Guava cache that holds at
 * most 16 ranges and drops a range after 2 hours without access. Each entry carries the version
 * string it was loaded under. getByBizCtrlRangeId compares that version with the one kept in
 * Cache.get() and reloads the entry when they differ. clearVersionCache makes any loaded entry
 * stale, while clearCache drops only the local entry.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

public class RuleCacheContext {

    private static final Log log = LogFactory.getLog(RuleCacheContext.class);
    /**
     * 缓存最大数量
     */
    public static final long MODEL_MAX_SIZE = 16;
    /**
     * 缓存过期时间(小时)
     */
    public static final long MODEL_OVER_TIME = 2;
    // 缓存对象
    private static volatile LoadingCache<Long, RuleCache> caches = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE) // 设置缓存最大数量
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<Long, RuleCache>() {
                @Override
                public RuleCache load(Long bizctrlrangeid) throws Exception {
                    return initCache(bizctrlrangeid);
                }
            });

    /**
     * The range id is appended with no separator, so range 42 uses the key
     * epm:cacheRule:version42.
     */
    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRule:version";

    // 入口
    public static List<RuleDto> getByBizCtrlRangeId(Long bizctrlrangeid) {
        RuleCache ruleCache;
        try {
            // 先尝试从缓存获取
            ruleCache = caches.get(bizctrlrangeid);
        }catch (ExecutionException ex){
            // Only checked loader failures land here. Guava wraps unchecked ones, such as the
            // zero-id rejection in initCache, in UncheckedExecutionException, which passes
            // straight through this handler.
            log.error(ex.getMessage(),ex);
            throw new KDBizException(ex.getMessage());
        }

        String versionNum = getVersionFromRedis(bizctrlrangeid);
        if (ruleCache != null && !ruleCache.getVersionId().equals(versionNum)){
            // With the default reload this loads synchronously before returning. If that load
            // fails, Guava logs it and keeps the old entry, so the get below still gives the old
            // list.
            caches.refresh(bizctrlrangeid);
            try {
                ruleCache = caches.get(bizctrlrangeid);
            }catch (ExecutionException ex){
                log.error(ex.getMessage(),ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        if (ruleCache != null) {
            return ruleCache.getRuleDtoList();
        }

        return Collections.emptyList();
    }

    public static RuleCache initCache(@NotNull Long bizctrlrangeid) {

        if (bizctrlrangeid == 0) {
            throw new NullPointerException("getFromCache error.(bizctrlrangeid is null)");
        }
        RuleCache ruleCache = new RuleCache();
        // The version is read before the rules are listed. A version change during listing
        // therefore leaves the entry tagged with the older value, and the next read reloads it.
        String versionNum = getVersionFromRedis(bizctrlrangeid);
        ruleCache.setVersionId(versionNum);
        ruleCache.setRuleDtoList(RuleService.getInstance().listRuleFromCache(bizctrlrangeid));
        return ruleCache;
    }

    private static String getVersionFromRedis(Long bizctrlrangeid) {
        String versionStr = Cache.get().get(CACHE_RULE_GRAPHNODE_Version_KEY + bizctrlrangeid);
        // An absent or empty value counts as missing. A newly generated id is stored as the
        // version and returned.
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        } else {
            String newVersionNum = DBServiceHelper.genStringId();
            Cache.get().set(CACHE_RULE_GRAPHNODE_Version_KEY + bizctrlrangeid, newVersionNum);
            return newVersionNum;
        }
    }

    /**
     * Removing the key makes the next read mint a new version that no loaded entry carries, so
     * each such entry is reloaded on its next request.
     */
    public static void clearVersionCache(Long bizctrlrangeid) {
        Cache.get().remove(CACHE_RULE_GRAPHNODE_Version_KEY + bizctrlrangeid);
    }


    static class RuleCache {
        private String versionId;
        private List<RuleDto> ruleDtoList;

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }

        public void setRuleDtoList(List<RuleDto> ruleDtoList) {
            this.ruleDtoList = ruleDtoList;
        }
    }


    public static void clearCache(Long bizctrlrangeIdLong) {
        // A null id is ignored; the stored version is left alone.
        if (bizctrlrangeIdLong == null) {
            return;
        }
        caches.invalidate(bizctrlrangeIdLong);
    }
}

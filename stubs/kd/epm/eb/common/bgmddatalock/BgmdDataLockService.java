/*
 * Stand-in for the sibling module's data lock service (kd.epm.eb.common.bgmddatalock.BgmdDataLockService).
 * Locks come from the seed: settings.dataLocks = [ { "Entity": "E01", "BudgetPeriod": "FY2024.P01", "Version": "V1",
 * "DataType": "Budget", "AuditTrail": "EntityInput", "model"?: 1 } ]; each names locked cells by their control-dimension
 * members; an absent dimension matches every member, a BudgetPeriod without '.' (a year) locks all its periods,
 * an absent "model" applies to every model.
 */
package kd.epm.eb.common.bgmddatalock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import standin.Seed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class BgmdDataLockService {
    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    public IBgmdDataLockCache getDataLockCache(IModelCacheHelper modelCache, Long busModelId) {
        return getDataLockCache(modelCache.getModelobj().getId(), busModelId);
    }

    public IBgmdDataLockCache getDataLockCache(Long modelId, Long busModelId) {
        List<String[]> locks = new ArrayList<>();
        JSONArray seed = Seed.settings().getJSONArray("dataLocks");
        String[] dims = BgmdDataLockUtils.getControlDimNumberMap().keySet().toArray(new String[0]);
        for (int i = 0; seed != null && i < seed.size(); i++) {
            JSONObject lock = seed.getJSONObject(i);
            if (lock.get("model") != null && !lock.getLong("model").equals(modelId))
                continue;
            String[] members = new String[dims.length];
            for (int d = 0; d < dims.length; d++)
                members[d] = lock.getString(dims[d]);
            locks.add(members);
        }
        return new LockCache(locks);
    }

    /** Locks as member arrays in control order (index 0 budget period, 4 entity; null = any). */
    private static final class LockCache implements IBgmdDataLockCache {
        private final List<String[]> locks;
        /** Period part (after the year) to its bit in a period mask. */
        private final Map<String, Integer> periodBits = new HashMap<>();

        LockCache(List<String[]> locks) {
            this.locks = locks;
            TreeSet<String> periods = new TreeSet<>();
            for (String[] lock : locks) {
                if (lock[0] != null && lock[0].contains("."))
                    periods.add(lock[0].substring(lock[0].indexOf('.') + 1));
            }
            for (String period : periods)
                periodBits.put(period, periodBits.size());
        }

        @Override
        public boolean isEmpty() {
            return locks.isEmpty();
        }

        @Override
        public boolean isDataLock(String[] members) {
            for (String[] lock : locks) {
                boolean match = true;
                for (int i = 0; i < lock.length && match; i++)
                    match = lock[i] == null || lock[i].equals(members[i])
                            || i == 0 && !lock[0].contains(".") && members[0] != null && members[0].startsWith(lock[0] + '.');
                if (match)
                    return true;
            }
            return false;
        }

        @Override
        public Map<String, Integer> getDataLockMap(String year, String version, String dataType, String auditTrail) {
            Map<String, Integer> map = new HashMap<>();
            String[] others = {version, dataType, auditTrail};
            for (String[] lock : locks) {
                String bp = lock[0];
                if (bp != null && !bp.equals(year) && !bp.startsWith(year + '.'))
                    continue;
                boolean match = true;
                for (int i = 0; i < others.length && match; i++)
                    match = lock[i + 1] == null || lock[i + 1].equals(others[i]);
                if (!match)
                    continue;
                int mask = bp == null || !bp.contains(".") ? -1 : 1 << periodBits.get(bp.substring(bp.indexOf('.') + 1));
                map.merge(lock[4] == null ? "" : lock[4], mask, (a, b) -> a | b);
            }
            return map;
        }

        @Override
        public Integer getPeriodInteger(Map<String, Integer> entityPeriods, String entityNumber) {
            Integer own = entityPeriods.get(entityNumber);
            Integer all = entityPeriods.get("");
            return own == null ? all : all == null ? own : Integer.valueOf(own | all);
        }

        @Override
        public boolean isDataLock(Integer periodMask, String period) {
            Integer bit = periodBits.get(period);
            return periodMask != null && (periodMask == -1 || bit != null && (periodMask & (1 << bit)) != 0);
        }
    }
}

/*
 * Stand-in for the sibling module's Shrek data access (kd.epm.eb.common.olapdao.BgmdShrekDao): reads, saves and rule
 * calculations on the in-memory CubeStore. Row layouts: read, readLeaf and readNoStr give [value, members of selectDims
 * in order..., members of the dimensions added to the cube by addCubeDimension (e.g. Sandbox) that selectDims lack];
 * readDistinct gives [members of selectDims...]. read rolls non-leaf members up from their leaves (text
 * only at its own cell), readNoStr the same without text, readLeaf only stored cells.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BgmdShrekDao {
    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberMap, List<String> selectDims) {
        return new BgmdOlapReader(CubeStore.query(model, cubeNumber, memberMap,
                CubeStore.withAddedDims(model, cubeNumber, selectDims), true, true, false));
    }

    public BgmdOlapReader readLeaf(Model model, String cubeNumber, Map<String, Set<String>> memberMap, List<String> selectDims) {
        return new BgmdOlapReader(CubeStore.query(model, cubeNumber, memberMap,
                CubeStore.withAddedDims(model, cubeNumber, selectDims), false, true, false));
    }

    public BgmdOlapReader readNoStr(Model model, String cubeNumber, Map<String, Set<String>> memberMap, List<String> selectDims) {
        return new BgmdOlapReader(CubeStore.query(model, cubeNumber, memberMap,
                CubeStore.withAddedDims(model, cubeNumber, selectDims), true, false, false));
    }

    public BgmdOlapReader readDistinct(Model model, String cubeNumber, Map<String, Set<String>> memberMap, List<String> selectDims) {
        return new BgmdOlapReader(CubeStore.distinct(model, cubeNumber, memberMap, selectDims));
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                               IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers) {
        return save(modelCache, cubeNumber, writeDims, dataLockCache, true, fixMembers);
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                               IBgmdDataLockCache dataLockCache, boolean checkDataLock, List<FixMember> fixMembers) {
        return new BgmdOlapWriter(CubeStore.cube(modelCache.getModelobj(), cubeNumber, true), writeDims,
                checkDataLock ? dataLockCache : null, fixMembers, false);
    }

    public BgmdOlapWriter saveIncr(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                                   IBgmdDataLockCache dataLockCache, boolean checkDataLock, List<FixMember> fixMembers) {
        return new BgmdOlapWriter(CubeStore.cube(modelCache.getModelobj(), cubeNumber, true), writeDims,
                checkDataLock ? dataLockCache : null, fixMembers, true);
    }

    /**
     * Runs rules (left "dim@member", right a script, see RuleScript) on every leaf cell of the scope with the left
     * member on its dimension: evaluates the script there, then writes the results (null removes the cell).
     * mainDimNumber and addLog are not needed: the left side names its dimension; no audit log is kept.
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> scope,
                         List<Pair<String, String>> rules, boolean addLog) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        for (Pair<String, String> rule : rules) {
            String[] left = rule.getKey().split("@", 2);
            RuleScript script = RuleScript.parse(rule.getValue());
            Map<String, Set<String>> range = new LinkedHashMap<>(scope);
            range.put(left[0].trim(), Collections.singleton(left[1].trim()));
            List<String> dims = new ArrayList<>(range.keySet());
            List<List<String>> axes = new ArrayList<>();
            for (String dim : dims)
                axes.add(leaves(modelCache, dim, range.get(dim)));
            Map<Map<String, String>, Object> results = new LinkedHashMap<>();
            for (List<String> members : Lists.cartesianProduct(axes)) {
                Map<String, String> target = new HashMap<>();
                for (int i = 0; i < dims.size(); i++)
                    target.put(dims.get(i), members.get(i));
                results.put(target, script.eval(ref -> {
                    Map<String, String> at = new HashMap<>(target);
                    at.putAll(ref);
                    return CubeStore.value(model, cubeNumber, at);
                }));
            }
            CubeStore.Cube cube = CubeStore.cube(model, cubeNumber, true);
            results.forEach((at, value) -> CubeStore.put(cube, at, value, false));
        }
    }

    private static List<String> leaves(IModelCacheHelper modelCache, String dim, Set<String> numbers) {
        Set<String> leaves = new LinkedHashSet<>();
        for (String number : numbers) {
            Member member = modelCache.getMember(dim, number);
            if (member == null || member.isLeaf())
                leaves.add(number);
            else
                leaves.addAll(modelCache.getLeafOfNumbers(member));
        }
        return new ArrayList<>(leaves);
    }
}

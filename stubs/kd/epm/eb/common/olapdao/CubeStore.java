/*
 * Stand-in for the Shrek OLAP server's storage (no product class of this name): the one in-memory cube store behind the
 * olapdao and shrek stand-ins. A cube is keyed by the model id and the cube number ("CUBE" + dataset number + dataset
 * id, or "CUBE" + dataset number + "_ANA" + analysis cube id); it holds cells (dimension number -> member number) with a
 * BigDecimal or String value. Reads by a non-leaf member sum its leaf descendants from the model cache's tree. The
 * store empties itself when standin.Seed.version() changes.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import standin.Seed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public final class CubeStore {

    /** One cube: the members its dimensions were declared with, the dimensions added to it, and its cells. */
    public static final class Cube {
        final Map<String, Set<String>> members = new LinkedHashMap<>();
        final Set<String> addedDims = new LinkedHashSet<>();
        final Map<Map<String, String>, Object> cells = new LinkedHashMap<>();
    }

    private static final Map<String, Cube> CUBES = new HashMap<>();
    private static int version = -1;

    private CubeStore() {
    }

    /** The cube number of a dataset: its analysis cube while OlapContext holds an analysis context. */
    public static String cubeNumber(Dataset dataset) {
        AnalysisContext context = OlapContext.getAnalysisContext();
        return context == null ? "CUBE" + dataset.getNumber() + dataset.getId()
                : "CUBE" + dataset.getNumber() + "_ANA" + context.getAnalysisCubeId();
    }

    /** The cube, or null when it does not exist and create is false. */
    public static synchronized Cube cube(Model model, String cubeNumber, boolean create) {
        if (version != Seed.version()) {
            CUBES.clear();
            version = Seed.version();
        }
        String key = model.getId() + "/" + cubeNumber;
        return create ? CUBES.computeIfAbsent(key, k -> new Cube()) : CUBES.get(key);
    }

    public static synchronized void drop(Model model, String cubeNumber) {
        cube(model, cubeNumber, false);
        CUBES.remove(model.getId() + "/" + cubeNumber);
    }

    /** Declares a dimension's members; added marks a dimension added to the cube beyond its dataset's (e.g. Sandbox). */
    public static synchronized void declare(Cube cube, String dimNumber, Collection<String> members, boolean added) {
        if (added)
            cube.addedDims.add(dimNumber);
        cube.members.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>()).addAll(members);
    }

    /** Removes the members from the dimension and every cell on them. */
    public static synchronized void dropMembers(Cube cube, String dimNumber, Collection<String> members) {
        Set<String> declared = cube.members.get(dimNumber);
        if (declared != null)
            declared.removeAll(members);
        cube.cells.keySet().removeIf(at -> members.contains(at.get(dimNumber)));
    }

    /** The dimension's declared members and those its cells are on. */
    public static synchronized Set<String> members(Cube cube, String dimNumber) {
        Set<String> result = new LinkedHashSet<>(cube.members.getOrDefault(dimNumber, Collections.emptySet()));
        for (Map<String, String> at : cube.cells.keySet()) {
            if (at.get(dimNumber) != null)
                result.add(at.get(dimNumber));
        }
        return result;
    }

    /** The dimensions followed by the dimensions added to the cube that they lack. */
    public static synchronized List<String> withAddedDims(Model model, String cubeNumber, List<String> dims) {
        Cube cube = cube(model, cubeNumber, false);
        List<String> all = new ArrayList<>(dims);
        if (cube != null) {
            for (String dim : cube.addedDims) {
                if (!all.contains(dim))
                    all.add(dim);
            }
        }
        return all;
    }

    /** Writes a cell (incr adds a number to the stored one); a null or empty value removes it. */
    public static synchronized void put(Cube cube, Map<String, String> at, Object value, boolean incr) {
        Object stored = value instanceof Number ? new BigDecimal(value.toString()) : value;
        if (stored == null || "".equals(stored)) {
            if (!incr)
                cube.cells.remove(at);
            return;
        }
        Object old = cube.cells.get(at);
        if (incr && old instanceof BigDecimal && stored instanceof BigDecimal)
            stored = ((BigDecimal) old).add((BigDecimal) stored);
        cube.cells.put(new HashMap<>(at), stored);
    }

    /**
     * Rows [value, members of selectDims...] of the cells matching the filter (dimension -> requested members; a
     * dimension the cells lack is ignored). With rollup a requested non-leaf member answers the sum of its leaf
     * descendants (a text value only at its own members); without it only stored cells answer. With nulls, every
     * combination of the requested members gets a row (value null when empty) if every selected dimension is filtered.
     */
    public static synchronized List<Object[]> query(Model model, String cubeNumber, Map<String, ? extends Collection<String>> filter,
                                                    List<String> selectDims, boolean rollup, boolean text, boolean nulls) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> covers = covers(model, filter, rollup);
        forEachMatch(model, cubeNumber, covers, (at, value) -> {
            if (value instanceof String && !text)
                return;
            List<String> own = new ArrayList<>(selectDims.size());
            List<List<String>> axes = new ArrayList<>(selectDims.size());
            for (String dim : selectDims) {
                String member = at.get(dim);
                if (member == null)
                    return;
                own.add(member);
                Map<String, List<String>> cover = covers.get(dim);
                axes.add(cover == null ? Collections.singletonList(member) : cover.get(member));
            }
            for (List<String> key : Lists.cartesianProduct(axes)) {
                if (value instanceof String) {
                    if (key.equals(own))
                        values.putIfAbsent(key, value);
                } else {
                    values.merge(key, value, (a, b) -> a instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b) : a);
                }
            }
        });
        if (nulls && filter.keySet().containsAll(selectDims)) {
            List<List<String>> axes = new ArrayList<>();
            for (String dim : selectDims)
                axes.add(new ArrayList<>(new LinkedHashSet<>(filter.get(dim))));
            for (List<String> key : Lists.cartesianProduct(axes))
                values.putIfAbsent(key, null);
        }
        List<Object[]> rows = new ArrayList<>(values.size());
        values.forEach((key, value) -> {
            Object[] row = new Object[key.size() + 1];
            row[0] = value;
            for (int i = 0; i < key.size(); i++)
                row[i + 1] = key.get(i);
            rows.add(row);
        });
        return rows;
    }

    /** The value at one coordinate (non-leaf members sum their leaves), or null. */
    public static Object value(Model model, String cubeNumber, Map<String, String> at) {
        Map<String, Set<String>> filter = new HashMap<>();
        at.forEach((dim, member) -> filter.put(dim, Collections.singleton(member)));
        List<Object[]> rows = query(model, cubeNumber, filter, Collections.emptyList(), true, true, false);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Distinct rows [members of selectDims...] of the stored cells under the filter (non-leaf filter members cover their leaves). */
    public static synchronized List<Object[]> distinct(Model model, String cubeNumber, Map<String, ? extends Collection<String>> filter,
                                                       List<String> selectDims) {
        Set<List<String>> keys = new LinkedHashSet<>();
        forEachMatch(model, cubeNumber, covers(model, filter, true), (at, value) -> {
            List<String> key = new ArrayList<>(selectDims.size());
            for (String dim : selectDims)
                key.add(at.get(dim));
            if (!key.contains(null))
                keys.add(key);
        });
        List<Object[]> rows = new ArrayList<>(keys.size());
        keys.forEach(key -> rows.add(key.toArray()));
        return rows;
    }

    /**
     * The part of the range that has data: for each dimension of the range (skipDims kept as given) the requested
     * members that cover a stored cell inside the range; empty when no cell lies inside.
     */
    public static synchronized Map<String, Set<String>> dataRange(Model model, String cubeNumber, Set<String> skipDims,
                                                                  Map<String, Set<String>> range) {
        Map<String, Set<String>> found = new HashMap<>();
        Map<String, Map<String, List<String>>> covers = covers(model, range, true);
        boolean[] any = {false};
        forEachMatch(model, cubeNumber, covers, (at, value) -> {
            any[0] = true;
            covers.forEach((dim, cover) -> {
                if (at.get(dim) != null && (skipDims == null || !skipDims.contains(dim)))
                    found.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(cover.get(at.get(dim)));
            });
        });
        if (any[0] && skipDims != null) {
            for (String dim : skipDims) {
                if (range.containsKey(dim))
                    found.put(dim, range.get(dim));
            }
        }
        return found;
    }

    /** For each filtered dimension: stored member -> the requested members that cover it. */
    private static Map<String, Map<String, List<String>>> covers(Model model, Map<String, ? extends Collection<String>> filter,
                                                                 boolean rollup) {
        IModelCacheHelper modelCache = rollup ? ModelCacheContext.getOrCreate(model.getId()) : null;
        Map<String, Map<String, List<String>>> covers = new HashMap<>();
        filter.forEach((dim, requested) -> {
            Map<String, List<String>> cover = new HashMap<>();
            for (String number : new LinkedHashSet<>(requested)) {
                Set<String> leaves = new LinkedHashSet<>();
                leaves.add(number);
                Member member = modelCache == null ? null : modelCache.getMember(dim, number);
                if (member != null && !member.isLeaf())
                    leaves.addAll(modelCache.getLeafOfNumbers(member));
                for (String leaf : leaves)
                    cover.computeIfAbsent(leaf, k -> new ArrayList<>()).add(number);
            }
            covers.put(dim, cover);
        });
        return covers;
    }

    private static void forEachMatch(Model model, String cubeNumber, Map<String, Map<String, List<String>>> covers,
                                     BiConsumer<Map<String, String>, Object> action) {
        Cube cube = cube(model, cubeNumber, false);
        if (cube == null)
            return;
        cells:
        for (Map.Entry<Map<String, String>, Object> cell : cube.cells.entrySet()) {
            Map<String, String> at = cell.getKey();
            for (Map.Entry<String, Map<String, List<String>>> cover : covers.entrySet()) {
                String member = at.get(cover.getKey());
                if (member != null && !cover.getValue().containsKey(member))
                    continue cells;
            }
            action.accept(at, cell.getValue());
        }
    }
}

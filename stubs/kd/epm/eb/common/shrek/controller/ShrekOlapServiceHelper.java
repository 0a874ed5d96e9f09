/*
 * Stand-in for the sibling module's Shrek OLAP client (kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper): cube
 * management and queries on the in-memory CubeStore. A (model, dataset) pair addresses the cube
 * "CUBE" + dataset number + dataset id of the model id, or the analysis cube while OlapContext holds an analysis context.
 * A cube holds the members that the model syncs to it: the dataset's members of its dimensions in the model cache.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.CubeStore;
import kd.epm.eb.common.utils.LogStats;
import standin.Seed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ShrekOlapServiceHelper {

    private ShrekOlapServiceHelper() {
    }

    /** The seed setting "startShrek"; true when the seed says nothing. */
    public static boolean isStartShrek() {
        Boolean start = Seed.settings().getBoolean("startShrek");
        return start == null || start;
    }

    /** Creates the dataset's cube with the dataset's dimensions (the storage config is not needed in memory). */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, Object config) {
        CubeStore.Cube cube = CubeStore.cube(model, CubeStore.cubeNumber(dataset), true);
        for (Dimension dimension : modelCache.getDimensionList(dataset.getId()))
            CubeStore.declare(cube, dimension.getNumber(), Collections.emptySet(), false);
    }

    /** Adds dimensions with their members to the dataset's cube. */
    public static void addCubeDimension(Model model, Dataset dataset, List<Dimension> dimensions,
                                        Map<String, List<Member>> memberMap, IModelCacheHelper modelCache, Object config) {
        CubeStore.Cube cube = CubeStore.cube(model, CubeStore.cubeNumber(dataset), true);
        for (Dimension dimension : dimensions) {
            List<Member> members = memberMap.getOrDefault(dimension.getNumber(), Collections.emptyList());
            CubeStore.declare(cube, dimension.getNumber(), members.stream().map(Member::getNumber).collect(Collectors.toList()),
                    true);
        }
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return CubeStore.cube(model, CubeStore.cubeNumber(dataset), false) != null;
    }

    public static void dropCube(Model model, List<Dataset> datasets) {
        for (Dataset dataset : datasets)
            CubeStore.drop(model, CubeStore.cubeNumber(dataset));
    }

    /** Removes the members, and their cells, from the datasets' cubes. */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimNumber, List<String> memberNumbers) {
        for (Dataset dataset : datasets) {
            CubeStore.Cube cube = CubeStore.cube(model, CubeStore.cubeNumber(dataset), false);
            if (cube != null)
                CubeStore.dropMembers(cube, dimNumber, memberNumbers);
        }
    }

    /**
     * The dimension's members in the cube: those the model syncs to it (the dimension's members of the dataset in the
     * model cache, an account only in its own dataset), those declared and those with data.
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimNumber) {
        Set<String> members = new LinkedHashSet<>();
        Dimension dimension = ModelCacheContext.getOrCreate(model.getId()).getDimensionMap(dataset.getId()).get(dimNumber);
        for (Member member : dimension == null ? Collections.<Member>emptyList() : dimension.getAllMembers()) {
            if (member.getDatasetId() == null || member.getDatasetId().equals(dataset.getId()))
                members.add(member.getNumber());
        }
        CubeStore.Cube cube = CubeStore.cube(model, CubeStore.cubeNumber(dataset), false);
        if (cube != null)
            members.addAll(CubeStore.members(cube, dimNumber));
        return members;
    }

    public static ShrekOlapReader emptyReader() {
        return new ShrekOlapReader(Collections.emptyList());
    }

    /**
     * Rows [value, members of the command's dimensions...]; a filtered non-leaf member answers the sum of its leaves
     * (unless the command excludes dynamic calculation results); with excludeNull off, empty combinations of the
     * filtered members come as rows with a null value. One value column whatever the measures (the store keeps one).
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo command, LogStats stats) {
        return query(model, dataset, command, !command.isExcludeDynamicCalcResult());
    }

    /** As queryReader; without getAllData only stored cells are read (no roll-up of non-leaf members). */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo command, boolean getAllData,
                                              LogStats stats) {
        return query(model, dataset, command, getAllData);
    }

    /** As queryReader, with stored cells only (no roll-up of non-leaf members). */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo command,
                                                                  LogStats stats) {
        return query(model, dataset, command, false);
    }

    private static ShrekOlapReader query(Model model, Dataset dataset, SelectCommandInfo command, boolean rollup) {
        Map<String, List<String>> filter = new LinkedHashMap<>();
        for (DimensionFilterItem item : command.getFilter())
            filter.computeIfAbsent(item.getName(), k -> new ArrayList<>()).addAll(item.getValues());
        return new ShrekOlapReader(CubeStore.query(model, CubeStore.cubeNumber(dataset), filter, command.getDimensions(),
                rollup, true, !command.isExcludeNull()));
    }
}

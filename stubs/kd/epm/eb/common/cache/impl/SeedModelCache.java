/*
 * Stand-in for the sibling module's model cache (the IModelCacheHelper behind ModelCacheContext): one seed model with
 * its dimensions (member trees, views), datasets and business models; tree answers are computed on the trees.
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SeedModelCache implements IModelCacheHelper {
    private final int version;
    private final Model model;
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Long, JSONObject> datasets = new LinkedHashMap<>();
    private final Map<Long, JSONObject> busModels = new LinkedHashMap<>();

    public SeedModelCache(JSONObject seed, int version) {
        this.version = version;
        this.model = new Model(seed.getLong("id"), seed.getString("number"), seed.getString("name"),
                seed.getString("shrekCubeNumber"), Boolean.TRUE.equals(seed.getBoolean("modelByEB")));
        List<Dimension> dims = new ArrayList<>();
        JSONArray seedDims = seed.getJSONArray("dimensions");
        for (int i = 0; seedDims != null && i < seedDims.size(); i++)
            dims.add(new Dimension(seedDims.getJSONObject(i)));
        dims.sort(Comparator.comparingInt(Dimension::getSeq));
        dims.forEach(d -> dimensions.put(d.getNumber(), d));
        index(seed.getJSONArray("datasets"), datasets);
        index(seed.getJSONArray("businessModels"), busModels);
    }

    private static void index(JSONArray items, Map<Long, JSONObject> map) {
        for (int i = 0; items != null && i < items.size(); i++)
            map.put(items.getJSONObject(i).getLong("id"), items.getJSONObject(i));
    }

    public int getVersion() {
        return version;
    }

    /** The model's datasets. */
    public List<Dataset> getDatasets() {
        return datasets.values().stream().map(d -> new Dataset(d.getLong("id"), d.getString("number"), d.getString("name")))
                .collect(Collectors.toList());
    }

    public Dataset getDataset(Long datasetId) {
        JSONObject d = datasets.get(datasetId);
        return d == null ? null : new Dataset(d.getLong("id"), d.getString("number"), d.getString("name"));
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        return number == null ? null : dimensions.get(number);
    }

    @Override
    public Dimension getDimension(Long id) {
        return dimensions.values().stream().filter(d -> d.getId() != null && d.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        return dimensionsOf(datasets.get(datasetId));
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        return dimensionsOf(busModels.get(busModelId));
    }

    /** The entry's "dimensions" (numbers) in order; all of the model's when it names none. */
    private List<Dimension> dimensionsOf(JSONObject entry) {
        JSONArray numbers = entry == null ? null : entry.getJSONArray("dimensions");
        if (numbers == null)
            return getDimensionList();
        List<Dimension> list = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            Dimension d = dimensions.get(numbers.getString(i));
            if (d != null)
                list.add(d);
        }
        return list;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        getDimensionList(datasetId).forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(boolean byShortNumber) {
        return indexMap(getDimensionList(), byShortNumber);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(Long datasetId, boolean byShortNumber) {
        return indexMap(getDimensionList(datasetId), byShortNumber);
    }

    private static Map<String, Integer> indexMap(List<Dimension> dims, boolean byShortNumber) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < dims.size(); i++)
            map.put(byShortNumber ? dims.get(i).getShortNumber() : dims.get(i).getNumber(), i);
        return map;
    }

    @Override
    public Member getMember(String dimNumber, String number) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(memberId);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(viewId, number);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        List<Member> list = new ArrayList<>();
        Member m = getMember(dimNumber, viewId, number);
        if (m == null)
            return list;
        boolean self = range == RangeEnum.ONLY.getIndex() || range == RangeEnum.ALL.getIndex()
                || range == RangeEnum.DIRECTSUB.getIndex() || range == RangeEnum.ANCESTOR.getIndex()
                || range == RangeEnum.ALL_NOTDETAIL.getIndex() && !m.isLeaf();
        if (self)
            list.add(m);
        if (range == RangeEnum.ALL.getIndex() || range == RangeEnum.ALL_EXCLUDE.getIndex()) {
            m.getAllMembers().stream().skip(1).forEach(list::add);
        } else if (range == RangeEnum.ALL_DETAIL.getIndex()) {
            list.addAll(m.getLeaf());
        } else if (range == RangeEnum.ALL_NOTDETAIL.getIndex()) {
            m.getAllMembers().stream().skip(1).filter(c -> !c.isLeaf()).forEach(list::add);
        } else if (range == RangeEnum.DIRECTSUB.getIndex() || range == RangeEnum.DIRECTSUB_EXCLUDE.getIndex()) {
            list.addAll(m.children);
        } else if (range == RangeEnum.ANCESTOR.getIndex() || range == RangeEnum.ANCESTOR_EXCLUDE.getIndex()) {
            list.addAll(getParents(viewId, m, false));
        } else if (range == RangeEnum.PEERS.getIndex() || range == RangeEnum.PEERS_EXCLUDE.getIndex()) {
            List<Member> peers = m.getParent() == null
                    ? getDimension(dimNumber).tree(viewId).getAllMembers().stream().filter(x -> x.getParent() == null).collect(Collectors.toList())
                    : m.getParent().children;
            peers.stream().filter(p -> range == RangeEnum.PEERS.getIndex() || p != m).forEach(list::add);
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        Dimension d = getDimension(dimNumber);
        return d == null ? new ArrayList<>() : d.getAllMembers();
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension d = getDimension(dimNumber);
        return d == null ? new ArrayList<>() : d.getAllMembers(viewId);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Set<String> numbers) {
        Dimension d = getDimension(dimNumber);
        return d == null ? new ArrayList<>() : d.getMember(numbers);
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        if (member == null)
            return list;
        if (includeSelf)
            list.add(member);
        for (Member p = member.getParent(); p != null; p = p.getParent())
            list.add(p);
        return list;
    }

    @Override
    public List<Member> getDetailChildren(Member member) {
        return member == null ? new ArrayList<>() : member.getLeaf();
    }

    @Override
    public List<String> getLeafOfNumbers(Member member) {
        return getDetailChildren(member).stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    /** The members on the level of the given member, in tree order. */
    private List<Member> sameLevel(String dimNumber, Member member) {
        int level = member.getLevel();
        return getDimension(dimNumber).getAllMembers().stream().filter(m -> m.getLevel() == level).collect(Collectors.toList());
    }

    @Override
    public List<Member> getMemberBetween(String dimNumber, String from, String to, boolean inclusive) {
        Member start = getMember(dimNumber, from);
        Member end = getMember(dimNumber, to);
        if (start == null || end == null)
            return new ArrayList<>();
        List<String> level = sameLevel(dimNumber, start).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        int i = level.indexOf(from), j = level.indexOf(to);
        if (j < 0)
            return new ArrayList<>();
        List<Member> list = new ArrayList<>(sameLevel(dimNumber, start).subList(Math.min(i, j), Math.max(i, j) + 1));
        if (!inclusive && !list.isEmpty()) {
            list.remove(list.size() - 1);
            if (!list.isEmpty())
                list.remove(0);
        }
        return list;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        Member member = getMember(dimNumber, number);
        if (member == null)
            return null;
        List<Member> level = sameLevel(dimNumber, member);
        int i = level.indexOf(member) + offset;
        return i < 0 || i >= level.size() ? null : level.get(i);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        JSONObject d = datasets.get(datasetId);
        return d == null ? null : d.getLong("busModel");
    }

    @Override
    public String getDataSetNumberByDataSet(Long datasetId) {
        JSONObject d = datasets.get(datasetId);
        return d == null ? null : d.getString("number");
    }

    /** The dataset's "views", else its business model's. */
    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        JSONObject d = datasets.get(datasetId);
        if (d != null && d.getJSONObject("views") == null)
            return getViewsByBusModel(d.getLong("busModel"));
        return viewsOf(d);
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        return viewsOf(busModels.get(busModelId));
    }

    private static Map<String, Long> viewsOf(JSONObject entry) {
        Map<String, Long> views = new HashMap<>();
        JSONObject seedViews = entry == null ? null : entry.getJSONObject("views");
        if (seedViews != null)
            seedViews.keySet().forEach(dim -> views.put(dim, seedViews.getLong(dim)));
        return views;
    }

    @Override
    public void logModelVersion() {
        Logger.getLogger(SeedModelCache.class.getName()).info("model " + model.getNumber() + " built from seed version " + version);
    }
}

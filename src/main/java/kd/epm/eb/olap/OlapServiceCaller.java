/*
 * Routes OLAP save, query, get, execute, float-data and drill requests to a server session for the
 * request's cube, after argument checks. The server is looked up by the request's OLAP server
 * name. Two overloads first convert raw inputs (a CellSet with SaveCommandInfo, or a
 * SelectCommandInfo) into an IKDOlapRequest through KDOlapRequestUtils. Queries pass through
 * splitByViews, which can break one request into several sub-requests when views are set per area.
 * existData reads stored FMONEY values through the Shrek reader, dataset by dataset, to find out
 * whether any data refers to the given members.
 */
package kd.epm.eb.olap;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.utils.DrillUtils;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * The verifySave, verifyQuery and verifyDimension checks used below are not declared in this
 * class, so they come from the inherited base class.
 */
public class OlapServiceCaller extends AbstractOlapServiceCaller {

    private static final Log log = LogFactory.getLog(OlapServiceCaller.class);

    /**
     * After verifySave, a request whose OLAP data has a null or empty cell list is not sent, and
     * the method returns null rather than an empty result. Otherwise the named server opens a
     * session for the cube, with false as the second argument, and executes the request.
     */
    @Override
    public CubeDataResult save(@NotNull IKDOlapRequest request) {
        verifySave(request);
        if (request.getOlapData().getCells() != null && !request.getOlapData().getCells().isEmpty()) {
            IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
            return server.getSession(request.getCubeId(), false).execute(request);
        }
        return null;
    }

    /**
     * Turns measure entries from a CellSet into cells and saves them. Each entry of each measure
     * becomes a BgData whose members come from the entry's key and from the fixed dimensions. Only
     * cells that pass the detail check are kept. Returns null when nothing is left to save or no
     * request could be built. datasetId is not checked the way the other ids are.
     */
    @Override
    public CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId) {
        if (cubeId == null || cubeId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空", "OlapServiceCaller_0", "epm-eb-mservice"));
        }
        if (busModelId == null || busModelId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，业务模型id不能为空或者0", "OlapServiceCaller_1", "epm-eb-mservice"));
        }
        if (saveInfo == null || cellSets == null) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，请求不能为空", "OlapServiceCaller_2", "epm-eb-mservice"));
        }
        if (modifierId == null || modifierId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，用户不能为空或者0", "OlapServiceCaller_3", "epm-eb-mservice"));
        }
        MembersKey key = null;
        List<IKDCell> cells = new LinkedList<>();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        for (int i = 0, cellCount = cellSets.getCount(); i < cellCount; i++) {
            for (int j = 0, measureCount = saveInfo.getMeasures().size(); j < measureCount; j++) {
                // Each entry pairs a MembersKey with the raw value of the measure currently being
                // iterated; null entries are skipped.
                for (Iterator cellIter = cellSets.getMetricEntries((String) saveInfo.getMeasures().get(j)); cellIter.hasNext(); ) {
                    Pair pair = (Pair) cellIter.next();
                    if (pair == null) {
                        continue;
                    }
                    BgData bgData = new BgData(cubeId);
                    key = (MembersKey) pair.getFirst();
                    // Position x of the key lines up with position x of saveInfo.getDimensions().
                    // For example, dimensions [Entity, Account] with a key (E01, A100) set
                    // Entity=E01 and Account=A100.
                    for (int x = 0, dimSize = saveInfo.getDimensions().size(); x < dimSize; x++) {
                        bgData.setMember((String) saveInfo.getDimensions().get(x), key.getKey(x));
                    }
                    // Fixed dimensions carry one member shared by every cell, so they are not part
                    // of the key.
                    for (int x = 0, fixedDimSize = saveInfo.getFixedDimensions().size(); x < fixedDimSize; x++) {
                        FixedDimension fix = (FixedDimension) saveInfo.getFixedDimensions().get(x);
                        bgData.setMember(fix.getName(), fix.getValue());
                    }
                    // The raw value is converted to a decimal before the cell is built from it.
                    bgData.setValue(ConvertUtils.toDecimal(pair.getSecond()));
                    IKDCell cell = KDCell.of(bgData, bgData.getValue(), modelCacheHelper.getDimensionList(datasetId));
                    // Null results from KDCell.of are dropped, as are cells that fail the detail
                    // check against the dataset's dimension numbers.
                    if (cell != null && cell.isDetail(modelCacheHelper, modelCacheHelper.getDimensionNums(datasetId), null)) {
                        cells.add(cell);
                    }
                }
            }
        }
        CubeDataResult result = null;
        if (!cells.isEmpty()) {
            // A null request leaves the result null, so nothing is executed.
            IKDOlapRequest request = KDOlapRequestUtils.of(modifierId, cubeId, busModelId, datasetId, cells);
            if (request != null) {
                IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
                result = server.getSession(request.getCubeId(), false).execute(request);
            }
        }
        return result;
    }

    /**
     * Sets DATA_SAVE_TYPE to ADDTO on the caller's own request, where it stays afterwards, and
     * then delegates to save. verifySave therefore runs twice.
     */
    @Override
    public CubeDataResult saveByAdd(@NotNull IKDOlapRequest request) {
        verifySave(request);
        request.getProperties().setPropertyValue("DATA_SAVE_TYPE", KDValue.valueOf("ADDTO"));
        return save(request);
    }

    /**
     * Sets IGNORE_SAVE to true on the caller's request before running the normal query path, and
     * the flag remains set after the call.
     */
    @Override
    public List<IKDCell> queryByRead(@NotNull IKDOlapRequest request) {
        request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        return query(request);
    }


    /**
     * Checks the request and its dimensions, logs each query and the views, and then runs the
     * request through queryView, which may split it. Returns a new empty list when there are no
     * queries or the server returns no view.
     */
    @Override
    public List<IKDCell> query(@NotNull IKDOlapRequest request) {
        verifyQuery(request);
        verifyDimension(request, false);
        if (request.getOlapQuery().getQueries().isEmpty()) {
            return new ArrayList<>();
        }
        // Each query is logged at info level with its index, for example "request-query0" followed
        // by the first query's dimensions as JSON.
        if (request.getOlapQuery() != null && !request.getOlapQuery().getQueries().isEmpty()) {
            for(int i=0,querysize=request.getOlapQuery().getQueries().size();i<querysize;i++){
                log.info("request-query"+i+ JSONObject.toJSONString(request.getOlapQuery().getQueries().get(i).getDimension()));
            }
            log.info("request-view"+ JSONObject.toJSONString(request.getOlapQuery().getViews()));
        }
        List<IKDCell> cells = new ArrayList<>();
        IKDQueryView view = queryView(request);
        if (view != null) {
            cells = view.getCells();
        }
        return cells;
    }

    /**
     * Shared by query and drill. Unlike save, this uses the one-argument getSession. All
     * sub-requests from splitByViews are passed together in a single query call.
     */
    private IKDQueryView queryView(@NotNull IKDOlapRequest request) {
        verifyQuery(request);
        if (request.getOlapQuery().getQueries().isEmpty()) {
            return null;
        }
        IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
        //拆为多个request调用query
        return server.getSession(request.getCubeId()).query(splitByViews(request));
    }


    /**
     * Groups queries by the view ids that apply to them. A view key "Dim_Area" sets the view for
     * Dim in that area, and a plain key "Dim" is the default for every area. Each query id "A" or
     * "A_B" picks up the views of area A and then area B. Queries with equal resulting views share
     * one sub-request. Example: views {Entity_R1:5, Entity:7} and query "R1" give a sub-request
     * with views {Entity:5}.
     */
    private IKDOlapRequest[] splitByViews(@NotNull IKDOlapRequest request) {
        if (request == null || request.getOlapQuery() == null || request.getOlapQuery().getQueries().isEmpty()) {
            return null;
        }
        boolean hasMultiView = false;
        String viewKey = null;
        Long viewId = null;
        // Maps each area name to its dimension-to-view-id entries. Query ids are added later as
        // keys too, so that equal view maps can be matched.
        Map<String, Map<String, Long>> keySet = Maps.newLinkedHashMap();
        for (Map.Entry<String, Long> entry : request.getOlapQuery().getViews().entrySet()) {
            viewKey = entry.getKey();
            viewId = entry.getValue();
            if (viewId == null || viewId == 0) {
                continue;
            }
            // Keys with no underscore, or with one at index 0, are not area-specific and are
            // handled in the second pass.
            if (viewKey == null || viewKey.indexOf('_') <= 0) {
                continue;
            }
            hasMultiView = true;
            String[] tmpStr = viewKey.split("_");
            // "Entity_" splits into one element, because trailing empty strings are dropped. Such
            // a key sets hasMultiView but adds no group.
            if (tmpStr != null && tmpStr.length > 1) {
                Map<String, Long> keyMaps = keySet.computeIfAbsent(tmpStr[1], name -> Maps.newHashMapWithExpectedSize(request.getOlapQuery().getUseDimension().length));
                keyMaps.put(tmpStr[0], viewId);
            }
        }
        // Plain keys are copied into each area group only where that dimension is not already
        // named, so area-specific ids take precedence.
        if (hasMultiView) {
            for (Map.Entry<String, Long> entry : request.getOlapQuery().getViews().entrySet()) {
                viewKey = entry.getKey();
                viewId = entry.getValue();
                if (viewId == null || viewId == 0) {
                    continue;
                }
                if (viewKey == null || viewKey.indexOf('_') != -1) {
                    continue;
                }
                for (Map<String, Long> areaMap : keySet.values()) {
                    if (!areaMap.containsKey(viewKey)) {
                        areaMap.put(viewKey, viewId);
                    }
                }
            }
        }
        if (hasMultiView) {
            String[] rc = null;
            Map<String, Long> keyMaps;
            Map<String, Long> tmpKeyMaps;
            Map<String, Long> rcKeyMaps;
            IKDOlapRequest subRequest = null;
            List<IKDOlapRequest> requests = new ArrayList<>(keySet.size() + 1);
            List<IKDQuery> removes = new ArrayList<>(request.getOlapQuery().getQueries().size());
            // For an id like "R1_C2", the views of group R1 are merged first and then those of C2.
            // On a shared dimension, C2's id wins because its putAll runs second.
            for (IKDQuery query : request.getOlapQuery().getQueries()) {
                if (query.getId() == null) {
                    continue;
                }
                rcKeyMaps = Maps.newHashMapWithExpectedSize(32);
                rc = query.getId().split("_");
                keyMaps = keySet.get(rc[0]);
                if (keyMaps != null) {
                    rcKeyMaps.putAll(keyMaps);
                }
                if (rc.length > 1) {
                    keyMaps = keySet.get(rc[1]);
                    if (keyMaps != null) {
                        rcKeyMaps.putAll(keyMaps);
                    }
                }
                // A query whose id matches no group stays in the original request.
                if (rcKeyMaps == null || rcKeyMaps.isEmpty()) {
                    continue;
                }
                subRequest = null;
                // A query joins an existing sub-request if any query already in it maps in keySet
                // to an equal view map. The keySet registration made when a sub-request is created
                // is what lets this lookup succeed.
                for (IKDOlapRequest tmpRequest : requests) {
                    for (IKDQuery tmpQuery : tmpRequest.getOlapQuery().getQueries()) {
                        tmpKeyMaps = keySet.get(tmpQuery.getId());
                        if (tmpKeyMaps != null && tmpKeyMaps.equals(rcKeyMaps)) {
                            subRequest = tmpRequest;
                            break;
                        }
                    }
                    if (subRequest != null) {
                        break;
                    }
                }
                if (subRequest == null) {
                    // A new sub-request is a copy of the original holding only this query, with
                    // the merged views added and IGNORE_SAVE set to true.
                    subRequest = request.copy();
                    subRequest.getOlapQuery().clearQuery();
                    subRequest.getOlapQuery().addQuery(query);
                    subRequest.getOlapQuery().addViews(rcKeyMaps);
                    subRequest.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
                    keySet.put(query.getId(), rcKeyMaps);
                    requests.add(subRequest);
                } else {
                    subRequest.getOlapQuery().addQuery(query);
                }
                removes.add(query);
            }
            // The moved queries are removed from the caller's request, which is itself sent last
            // only if queries remain in it.
            request.getOlapQuery().removeQuery(removes);
            if (!request.getOlapQuery().getQueries().isEmpty()) {
                requests.add(request);
            }

            return requests.toArray(new IKDOlapRequest[requests.size()]);
        } else {
            // Without area-specific views, the unchanged request is sent as the only element.
            return new IKDOlapRequest[]{request};
        }
    }


    /**
     * 根据指定维度返回单元格Map
     */
    @Override
    public Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo) {
        // Returns stored values keyed by the concatenated member numbers of the requested
        // dimensions, in queryInfo order. For example, dimensions [Entity, Account] and a cell at
        // E01 and A100 give key "E01A100" with the cell's decimal value.
        if (cubeId == null || cubeId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，体系id不能为空", "OlapServiceCaller_4", "epm-eb-mservice"));
        }
        if (busModelId == null || busModelId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，业务模型id不能为空或者0", "OlapServiceCaller_5", "epm-eb-mservice"));
        }
        if (datasetId == null || datasetId == 0) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，数据集id不能为空或者0", "OlapServiceCaller_6", "epm-eb-mservice"));
        }
        if (queryInfo == null) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，请求不能为空", "OlapServiceCaller_7", "epm-eb-mservice"));
        }
        Map<String, Object> cellMap = null;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        // The trailing null argument is passed as is. If no request results, the method returns an
        // empty map.
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, cubeId, busModelId, datasetId, queryInfo, null);
        if (request != null) {
            List<IKDCell> cells = query(request);
            if (cells != null && !cells.isEmpty()) {
                StringBuilder str = new StringBuilder();
                cellMap = new HashMap<String, Object>(cells.size());
                List<String> dims = new ArrayList<>(queryInfo.getDimensions().size());
                for (int i = 0, dimCount = queryInfo.getDimensions().size(); i < dimCount; i++) {
                    dims.add(queryInfo.getDimensions().get(i));
                }
                // dimIndexMap gives each dimension's position in the cell's member-number array
                // for this dataset, so key order follows queryInfo rather than the cell's layout.
                Map<String, Integer> dimIndexMap = modelCacheHelper.getDimIndexMap(datasetId, false);
                for (IKDCell cell : cells) {
                    str.setLength(0);
                    for (int i = 0, dimSize = dims.size(); i < dimSize; i++) {
                        str.append(cell.getMeta().getNumber()[dimIndexMap.get(dims.get(i))]);
                    }
                    // When two cells build the same key, the later one replaces the earlier.
                    cellMap.put(str.toString(), cell.getValue().getDecimal());
                }
            }
        }
        // Callers always receive a map, never null.
        if (cellMap == null) {
            cellMap = new HashMap<>();
        }
        return cellMap;
    }

    /**
     * Same checks as query but without verifyDimension or view splitting. The request goes
     * directly to the session's get. No queries returns an empty list.
     */
    @Override
    public List<IKDCell> get(@NotNull IKDOlapRequest request) {
        verifyQuery(request);
        if (request.getOlapQuery().getQueries().isEmpty()) {
            return new ArrayList<>();
        }
        List<IKDCell> cells = new ArrayList<>();
        IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
        IKDQueryView view = server.getSession(request.getCubeId()).get(request);
        if (view != null) {
            cells = view.getCells();
        }
        return cells;
    }

    /**
     * Checks the request, the cube id and the OLAP data's own check(), then executes through the
     * one-argument getSession. The session's result is discarded.
     */
    @Override
    public void execute(@NotNull IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("数据执行错误，请求不能为空", "OlapServiceCaller_8", "epm-eb-mservice"));
        }
        if (request.getCubeId() == null || request.getCubeId() == 0) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空或者0", "OlapServiceCaller_9", "epm-eb-mservice"));
        }
        if (request.getOlapData() == null || !request.getOlapData().check()) {
            throw new KDBizException(ResManager.loadKDString("数据执行错误，用户id不能为空", "OlapServiceCaller_10", "epm-eb-mservice"));
        }
        IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
        server.getSession(request.getCubeId()).execute(request);
    }

    /**
     * Calls verifyDimension with true instead of false as in query. No queries returns an empty
     * map without contacting the server.
     */
    @Override
    public Map<String, List<List<FloatValue>>> floatData(@NotNull IKDOlapRequest request) {
        verifyQuery(request);
        verifyDimension(request, true);
        if (request.getOlapQuery().getQueries().isEmpty()) {
            return new HashMap<>();
        }
        IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
        return server.getSession(request.getCubeId()).floatData(request);
    }

    /**
     * Replaces the caller's OLAP query with one that DrillUtils builds from the drill query. The
     * request is run through queryView and DrillUtils.calc only if that built query passes check;
     * otherwise the method returns null.
     */
    @Override
    public Map<kd.epm.eb.common.cache.impl.MembersKey, Object[]> drill(@NotNull IKDOlapRequest request) {
        verifyQuery(request);
        IDrillQuery drillQuery = request.getDrillQuery();
        if (drillQuery == null) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，数据钻取参数为空", "OlapServiceCaller_11", "epm-eb-olap"));
        }
        drillQuery.check();

        DrillUtils utils = DrillUtils.get();
        Map<kd.epm.eb.common.cache.impl.MembersKey, Object[]> result = null;

        request.setOlapQuery(utils.getQuery(request.getCubeId(), drillQuery));
        if (request.getOlapQuery().check()) {
            IKDQueryView view = queryView(request);
            result = utils.calc(request, view);
        }

        return result;
    }

    /**
     * Reports whether stored data exists for any of the given members of one dimension. Every
     * argument must be present, and the member set must not be empty.
     */
    @Override
    public boolean existData(Long cubeId, String dimensionNumber, Set<Long> memberIds) {
        if (cubeId == null || dimensionNumber == null || memberIds == null || memberIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空", "OlapServiceCaller_12", "epm-eb-olap"));
        }
        LogStats stats = new LogStats("budget-data-log : ");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
        // When Shrek is not started, the method returns false without reading data. The dimension
        // lookup above has already run by then.
        if (!ShrekOlapServiceHelper.isStartShrek()) {
            return false;
        }
        List<Member> members = dimension.getMemberByIds(memberIds);
        Set<String> numbers = Sets.newHashSetWithExpectedSize(members.size());
        for (Member member : members) {
            numbers.add(member.getNumber());
        }
        Map<Long, Set<String>> datasetMap = null;
        // For the Account dimension, members are grouped by their dataset id. Each dataset is then
        // filtered to its own accounts, and datasets owning none of them are skipped.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            datasetMap = Maps.newHashMapWithExpectedSize(memberIds.size());
            for (Member member : members) {
                Set<String> accounts = datasetMap.computeIfAbsent(member.getDatasetId(), id -> Sets.newLinkedHashSet());
                accounts.add(member.getNumber());
            }
        }

        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(cubeId);
        for (Dataset dataset : datasets) {
            if (datasetMap != null && !datasetMap.containsKey(dataset.getId())) {
                continue;
            }

            // Each dataset read asks only for FMONEY grouped by the one dimension, filtered to the
            // member numbers.
            SelectCommandInfo command = new SelectCommandInfo();
            command.addMeasures(new String[]{"FMONEY"});
            command.addDims(new String[]{dimensionNumber});
            if (datasetMap != null) {
                command.addFilter(dimensionNumber, datasetMap.get(dataset.getId()).toArray(new String[0]));
            } else {
                command.addFilter(dimensionNumber, numbers.toArray(new String[0]));
            }
            // try-with-resources closes the reader even when true is returned from inside the
            // loop.
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCacheHelper.getModelobj(), dataset, command, stats)) {
                while (reader.hasNext()) {
                    Object[] values = reader.next();
                    // The first row that is null, or whose first value is non-null, ends the
                    // search with true.
                    if (values == null || values[0] != null) {
                        return true;
                    }
                }
            }
        }
        // Reached only after every selected dataset has been read without a qualifying row.
        return false;
    }

}

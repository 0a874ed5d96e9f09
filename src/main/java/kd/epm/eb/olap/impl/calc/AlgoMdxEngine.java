/*
 * Builds an OLAP connection for one dataset from two inputs: a schema XML and a parameter map. The
 * XML declares each dimension in cubeMemberMap and a cube over a "cubeInput" table, with the
 * DimensionUsage order chosen here. The parameter map holds one DimensionInput of member rows per
 * dimension and, under "cubeInput", readers over the fact cube and, when asked, the analysis cube.
 * Before reading, the query member sets are widened or replaced: ignored dimensions take all their
 * members, non-leaf budget periods and listed non-leaf members become leaves, and fix members
 * override their dimension. Driver.openConnection consumes both inputs, and the result is wrapped
 * in an AlgoConnection together with the member numbers placed in each dimension's rows.
 */
package kd.epm.eb.olap.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AlgoMdxEngine {
    private static final Log log = LogFactory.getLog(AlgoMdxEngine.class);

    /**
     * Holder class gives a lazily created single instance; the JVM initializes it once, on the
     * first getInstance call.
     */
    private static class InnerClass {
        private static AlgoMdxEngine instance = new AlgoMdxEngine();
    }

    public static AlgoMdxEngine getInstance() {
        return InnerClass.instance;
    }

    private AlgoMdxEngine() {
    }

    /**
     * Plain delegation: the statement and dimMemberRelation are passed to the connection
     * unchanged.
     */
    public MdxResult executeMdxQuery(Connection conn, String mdxSql, List<String[]>[] dimMemberRelation) {
        return conn.executeMdxQuery(mdxSql, dimMemberRelation);
    }
    /**
     * 开启一个连接
     * @param dataset 	数据集
     * @param cubeMemberMap		数据集涉及到的维度成员
     * @param noLeafMemberNeedToLeaf	取数时需要替换为叶子成员的成员: Map<维度, Map<成员, List<叶子成员>>>
     * @param mainConnection
     * 		主连接,其维度成员会并入当前连接的维度成员
     * @param fixMembers
     * 		固定成员,取数时该维度只查询此成员
     * @param refPropMap
     * 		引用的普通属性映射值
     * @param funRefDim
     * 		函数引用的维度
     */
    public AlgoConnection openConnection(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
                                         Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, AlgoConnection mainConnection, List<FixMember> fixMembers, Map<String, Set<String>> refPropMap, List<String> funRefDim, List<String> ignoreDim,Options options) {
        // Null optional arguments become empty collections so later code can call get, contains
        // and keySet without checks; cubeMemberMap, options, modelCache and dataset are
        // dereferenced as given and must not be null.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        if (noLeafMemberNeedToLeaf == null) {
            noLeafMemberNeedToLeaf = new HashMap<>(1);
        }
        if (fixMembers == null) {
            fixMembers = new ArrayList<>(1);
        }
        if (funRefDim == null) {
            funRefDim = new ArrayList<>(1);
        }
        if (ignoreDim == null) {
            ignoreDim = new ArrayList<>(1);
        }
        if (refPropMap == null) {
            refPropMap = new HashMap<>(1);
        }
        // 通过模型获得数据集构造schema描述,完成主数据字段指定和cube维度成员级次指定
        String xml = createXml(modelCache, dataset, cubeMemberMap, noLeafMemberNeedToLeaf.keySet(), refPropMap);
        log.info("cubeSchemaXml:" + xml);
        // The driver reads the schema from a stream, so the XML text is encoded as UTF-8 bytes.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        // Filled by getParam as a side effect: for each dimension, the numbers of the members this
        // connection built rows for, not counting rows merged in from mainConnection.
        Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
        // 获取数据集对应的视图
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
        Map<String,Object> param = getParam(modelCache, dataset, viewMap,baseViewMap, cubeMemberMap, noLeafMemberNeedToLeaf, mainConnection, fixMembers, refPropMap, funRefDim, ignoreDim, connectionMemberMap,options);
        OlapConfig config = new OlapConfig();
        config.BUILD_AUTOJOINFACTSQL = false;
        // useSelfData is switched on only when the options turn off algo aggregation; the other
        // two flags are set the same way for every connection.
        if(!options.getUseAlgoAgg()) {
        	config.useSelfData = true;
        }
        config.FOREAS = true;
        Connection connection = Driver.openConnection(inputStream, param, config);
        // The connection id is the dataset id as text.
        connection.setId(dataset.getId().toString());

        // The returned object keeps xml, params and the member map, so it can later be passed as
        // mainConnection and have its DimensionInput rows merged into a new connection.
        return new AlgoConnection(xml, param, connectionMemberMap, connection);
    }

    private Map<String, Object> getParam(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,Map<String, Long> baseViewMap,Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, AlgoConnection mainConnection, List<FixMember> fixMembers, Map<String, Set<String>> refPropMap, List<String> funRefDim, List<String> ignoreDim, Map<String, Set<String>> connectionMemberMap,Options options) {
        // Keys are "cubeInput" plus one dimension number per cubeMemberMap entry; they must match
        // the Parameter names written by createXml, which walks the same map.
        Map<String, Object> paramMap = new HashMap<>(8);
        Input[] cubeInputArr = createCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim,options);
        paramMap.put("cubeInput", cubeInputArr);
        // Shared across loop iterations: loaded the first time a dimension has referenced
        // properties, then reused for later dimensions.
        MemberPropCache memberPropCache = null;
        // 维度成员处理
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimensionNum = entry.getKey();
            Dimension dimension = modelCache.getDimension(dimensionNum);
            Set<String> memberSet = connectionMemberMap.computeIfAbsent(dimensionNum, v -> new HashSet<>(16));
            // 构造维度成员列表
            List<Field> fields = Lists.newArrayListWithCapacity(10);
            fields.add(new Field("fid", DataType.StringType));
            fields.add(new Field("fnumber", DataType.StringType));
            if (dimension.isKeepTree()) {
                fields.add(new Field("fparent", DataType.StringType));
            }
            if (dimension.hasWeight()) {
                fields.add(new Field("fweight", DataType.IntegerType));
            }
            if (dimension.hasAggregate()) {
                fields.add(new Field("faggregate", DataType.IntegerType));
            }
            if (dimension.hasProperty()) {
                fields.add(new Field("fproperty", DataType.IntegerType));
            }
            // props can become null when refPropMap has no entry for this dimension; the
            // props.contains branch below is only reached for property columns, which exist only
            // when props is non-empty.
            Set<String> props=new HashSet<String>(1);
            if (refPropMap != null) {

                props = refPropMap.get(dimensionNum);
                if (CollectionUtils.isNotEmpty(props)) {
                	memberPropCache  = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                    for (String prop : props) {
                        fields.add(new Field(prop, DataType.IntegerType));
                    }
                }
            }

            List<Member> members ;
            // 函数引用的维度 或者 忽略的维度在这里处理
            if( (funRefDim != null && funRefDim.contains(dimensionNum)) || (ignoreDim != null && ignoreDim.contains(dimensionNum)) ) {
                // 直接把这个维度的成员全部拿出来
                members = modelCache.getMembers(viewMap.get(dimensionNum), dimensionNum);
            }else {
                // Other dimensions keep only the referenced members plus the tree context
                // fillMembers adds.
                members = fillMembers(modelCache, dataset, viewMap, baseViewMap,entry.getValue(), dimension);
            }

            List<Object[]> allMemberRows = Lists.newArrayListWithCapacity(members.size());
            for (Member member : members) {
                Object[] memberRow = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    // fid, the level key, holds the member number, the same value as fnumber, and
                    // fparent holds the parent number, so the hierarchy is linked by numbers.
                    if ("fid".equals(field.getName())) {
                        memberRow[i] = member.getNumber();
                    } else if ("fnumber".equals(field.getName())) {
                        memberSet.add(member.getNumber());
                        memberRow[i] = member.getNumber();
                    } else if ("fparent".equals(field.getName())) {
                        memberRow[i] = member.getParentNumber();
                    } else if ("fweight".equals(field.getName())) {
                        memberRow[i] = OlapUtils.getWeight(member);
                    } else if ("faggregate".equals(field.getName())) {
                        memberRow[i] = OlapUtils.getAggregate(member);
                    } else if ("fproperty".equals(field.getName())) {
                    	memberRow[i] = OlapUtils.getType(member);
                    }else if(props.contains(field.getName())) {
                    	// -1 when the member has no value for that property.
                    	memberRow[i] = getPropValue(memberPropCache, dimensionNum, field.getName(), member.getNumber());

                    }
                }
                allMemberRows.add(memberRow);
            }
            DimensionInput dimensionInput = new DimensionInput();
            dimensionInput.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
            dimensionInput.setMembers(allMemberRows);
            //主连接的成员也要加上
            if(mainConnection!=null && mainConnection.getParams().get(dimensionNum)!=null) {
            	// The rows are appended as they are, after this connection's own rows; since the
            	// list already sits inside dimensionInput, they become part of its members, but
            	// their numbers are not added to connectionMemberMap.
            	allMemberRows.addAll(((DimensionInput)mainConnection.getParams().get(dimensionNum)).getMembers());
            }
            paramMap.put(dimensionNum, dimensionInput);

        }
        return paramMap;
    }

	/**
	 * 获取指定维度 指定成员的属性值的全局序号,-1代表无数据
	 */
	private Integer getPropValue(MemberPropCache memberPropCache, String dimNum, String propNumber, String memNumber) {
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNum, propNumber, memNumber);
		// No stored value for this member and property gives -1 instead of a global order.
		if (propertyValue == null) {
			return -1;
		}
		return propertyValue.getGlobalOrder();
	}

	/**
     * @description 处理维度成员的树结构, 引用的成员不在视图的树中时按无上级成员补入
     */
    private List<Member> fillMembers(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap, Map<String, Long> baseViewMap , Set<String> memberSet, Dimension dimension) {
        // A null viewMap falls back to the dataset's views; openConnection never passes null.
        if (viewMap == null) {
            viewMap = modelCache.getViewsByDataSet(dataset.getId());
        }
        Long viewId = viewMap.get(dimension.getNumber());
        View view = dimension.getView(viewId);
        List<Member> filterMembers;
        // The budget period is cut by a year window rather than by the referenced members, see
        // filterBpMember.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
            List<Member> allMembers = view != null ? view.getAllMemberSort() : dimension.getAllMemberSort();
            filterMembers = filterBpMember(dimension, allMembers, memberSet);
        } else if (dimension.isKeepTree()) {

            // The view is used as the tree when one is found, otherwise the whole dimension.
            filterMembers = normalFilter(modelCache, view == null ? dimension : view, memberSet);
            Set<String> collect = filterMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
            // Referenced numbers that normalFilter did not find in that tree, for example members
            // outside the view.
            Set<String> missingMembers = new HashSet<>(memberSet);
            missingMembers.removeAll(collect);
            // 有不在维度树节点中的成员
            if (!missingMembers.isEmpty()) {
                // Missing members are looked up in the dataset's base view, or the whole
                // dimension, and added as parentless roots; setParentNumber acts on the object
                // from cloneNoChild, not on the member held by the tree. Numbers not found there
                // either are dropped.
                Long baseViewId = baseViewMap.get(dimension.getNumber());
                AbstractTree baseTree = baseViewId == null ? dimension : dimension.getView(baseViewId);
                for (String memberNumber : missingMembers) {
                    Member member = baseTree.getMember(memberNumber);
                    if (member != null) {
                        Member rootMember = member.cloneNoChild();
                        rootMember.setParentNumber(null);
                        filterMembers.add(rootMember);
                    }
                }
            }
        } else {
            // Flat dimensions get only the referenced members found by number in the view; unknown
            // numbers are skipped without logging.
            filterMembers = Lists.newArrayListWithExpectedSize(memberSet.size());
            for (String memberNumber : memberSet) {
                Member member = dimension.getMember(viewId, memberNumber);
                if (member != null) {
                    filterMembers.add(member);
                }
            }
        }
        return filterMembers;
    }

    /**
     * For each referenced member, it adds the member, the members from getAllMembers, then its
     * parents from getParents; filterSet drops any number already added. Example: refs {A, B} with
     * B a child of A gives A, A's subtree including B, then A's parents; B then adds nothing new.
     * Unknown numbers are logged with the model version and skipped.
     */
    private List<Member> normalFilter(IModelCacheHelper modelCache, AbstractTree dimension, Collection<String> refMembers) {
        List<Member> filters = Lists.newArrayListWithCapacity(dimension.getAllMembers().size());
        Set<String> filterSet = Sets.newHashSetWithExpectedSize(dimension.getAllMembers().size());
        Member member = null;
        for (String memberNumber : refMembers) {
            member = dimension.getMember(memberNumber);
            if (member != null) {
                if (filterSet.add(member.getNumber())) {
                    filters.add(member);
                }
                for (Member children : member.getAllMembers()) {
                    if (children != null && filterSet.add(children.getNumber())) {
                        filters.add(children);
                    }
                }
                for (Member parent : dimension.getParents(memberNumber)) {
                    if (parent != null && filterSet.add(parent.getNumber())) {
                        filters.add(parent);
                    }
                }
            } else {
                log.info("AlgoMdxEngine:member not found:dim:" + dimension.getNumber() + ",memNumber:" + memberNumber);
                modelCache.logModelVersion();
            }
        }
        return filters;
    }

    private Input[] createCubeInput(IModelCacheHelper modelCache
    		,Dataset dataset
    		,Map<String, Long> viewMap
    		,Map<String, Set<String>> cubeMemberMap
    		, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf
    		,List<FixMember> fixMembers
    		,List<String> ignoreDim
    		,Options options) {
    	//cube表列信息
        List<Field> fields = new ArrayList<>(16);
        //值
        fields.add(new Field("fvalue",DataType.BigDecimalType));
        //从模型中获得上下文所有维度,用于列拼装
        List<String> allDims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
        //需要的维度全集
        List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());
        //筛选涉及的维度并构建列
        for (String dimNumber : allDims) {
            // Dimensions in cubeMemberMap that are not among the dataset's dimensions get no
            // column here.
            if (cubeMemberMap.containsKey(dimNumber)) {
            	//将该维度加入到归并维度环境中
            	selectDims.add(dimNumber);
                Dimension dimension = modelCache.getDimension(dimNumber);
                //维度别名
                String aliasDimNumber = getDimAlias(dimension);
                //构建RowMeta
                fields.add(new Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
            }
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));
        // 处理查询的成员
        Map<String, Set<String>> shrekQueryMemberMap = new HashMap<>(cubeMemberMap.size());
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memNumbers;
            if (ignoreDim != null && ignoreDim.contains(dimNumber)) {
                // An ignored Account dimension takes all account members of this dataset plus the
                // member whose number equals the dimension number; other ignored dimensions take
                // every member of their view.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    List<Member> members = modelCache.getMembers(dimNumber);
                    memNumbers = members.stream().filter(member -> dataset.getId().equals(member.getDatasetId())||SysDimensionEnum.Account.getNumber().equals(member.getNumber())).map(Member::getNumber).collect(Collectors.toSet());
                } else {
                    memNumbers = modelCache.getMembers(viewMap.get(dimNumber), dimNumber).stream().map(Member::getNumber).collect(Collectors.toSet());
                }
            } else {

                memNumbers = entry.getValue();
            }
            shrekQueryMemberMap.put(dimNumber, new HashSet<>(memNumbers));
        }
        // 预算期间不是叶子节点的, 替换为其叶子成员取数
        Set<String> budgetPeriods = shrekQueryMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (CollectionUtils.isNotEmpty(budgetPeriods)) {
            Set<String> newBudgetPeriods = new HashSet<>(16);
            for (String budgetPeriod : budgetPeriods) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod);
                if (member.isLeaf()) {
                    newBudgetPeriods.add(member.getNumber());

                } else {
                    List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                    newBudgetPeriods.addAll(leafOfNumbers);
                }
            }
            shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
        }

        // 取数时按noLeafMemberNeedToLeaf替换成员
        for (Map.Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            // 该维度需要替换的成员
            Map<String, List<String>> leafMemberMap = noLeafMemberNeedToLeaf.get(key);
            if (MapUtils.isNotEmpty(leafMemberMap)) {
                // 单个成员替换为对应的多个叶子成员
                for (Map.Entry<String, List<String>> leafEntry : leafMemberMap.entrySet()) {
                    boolean remove = value.remove(leafEntry.getKey());
                    if (remove) {
                        value.addAll(leafEntry.getValue());
                    }

                }
            }
        }

        // Applied last, so a fix member replaces the whole query set for its dimension, and adds
        // that dimension's key even when it is absent from cubeMemberMap.
        for (FixMember fixMember : fixMembers) {
            shrekQueryMemberMap.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
        }

        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset, true);
        List<CubeInput> cubeInputs = new ArrayList<>(2);
        // The fact cube is read with the adjusted member sets and selected dimensions; its rows
        // are described by cubeRowMeta.
        BgmdOlapReader reader = BgmdShrekDao.getInstance().readNoStr(modelCache.getModelobj(), cubeNumber, shrekQueryMemberMap, selectDims);
        cubeInputs.add(new CubeInput(cubeRowMeta, reader));

        //读取分析表的数据
        if(BooleanUtils.isTrue(options.getUseAnalysis())){
			// The analysis rows have the fact columns plus a trailing sandbox column.
			List<Field> analysisFields = new ArrayList<>(fields);
            String analysisDimNumber = SysDimensionEnum.Sandbox.getNumber();
            analysisFields.add(new Field(analysisDimNumber, analysisDimNumber, DataType.StringType, false));

            RowMeta analysisCubeRowMeta = new RowMeta(analysisFields.toArray(new Field[0]));
        	AnalysisContext originContext = OlapContext.getAnalysisContext();
        	Long canvasId = originContext.getAnalysisCanvasId();
        	Long boxId = originContext.getAnalysisBoxId();
        	AnalysisCanvasDataset analysisDs = getAnalysisDataset(canvasId, boxId, dataset.getId());
        	OlapContext.setAnalysisContext(originContext); // --------- 分析环境数据重新保存
        	// A shallow copy: the sets are shared with shrekQueryMemberMap, but only the sandbox
        	// key is replaced, so the fact query is not changed.
        	Map<String, Set<String>> analysisQueryMemberMap = new HashMap<>(shrekQueryMemberMap);
        	// The sandbox member number is the sandbox short number followed by the analysis
        	// dataset's seq, so one sandbox is read.
        	String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + analysisDs.getSeq(); // 只查询一个沙盘
            analysisQueryMemberMap.put(SysDimensionEnum.Sandbox.getNumber(), Sets.newHashSet(sandboxMemNumber));
            String analysisCubeNumber = AlgoCalcUtils.getAnalysisCubeNumber(dataset);
            BgmdOlapReader analysisReader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), analysisCubeNumber, analysisQueryMemberMap, selectDims);
            //使用分析表的列和对应的表
            cubeInputs.add(new CubeInput(analysisCubeRowMeta, analysisReader));
        }
        // One input for the fact cube, plus a second for the analysis cube when it is used, in
        // that order.
        return cubeInputs.toArray(new CubeInput[0]);
    }

    private AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
    	// Delegates to the analysis cube service; the long parameters unbox the Long values read
    	// from the analysis context.
    	return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);

	}

	/**
     * @description 处理预算期间成员取范围, 取查询年份前后各两年的成员
     */
    private static List<Member> filterBpMember(Dimension dimension, List<Member> allMembers,
                                               Collection<String> queryMembers) {
        // The year is read from characters 2 to 5 of each period number; the window runs from two
        // years before the smallest queried year to two after the largest. Example: queried years
        // N and N+1 keep N-2 through N+3. An empty queryMembers makes get() throw
        // NoSuchElementException.
        Set<Integer> periodSet = Sets.newLinkedHashSetWithExpectedSize(10);

        Set<Integer> years = queryMembers.stream().map(e -> Integer.parseInt(e.substring(2, 6))).collect(Collectors.toSet());
        int maxYear = years.stream().max(Comparator.comparingInt(Integer::intValue)).get();
        int minYear = years.stream().min(Comparator.comparingInt(Integer::intValue)).get();
        for (int i = minYear - 2; i <= maxYear + 2; i++) {
            periodSet.add(i);
        }
        // A linked list keeps the order of allMembers, which is the sorted member order.
        List<Member> filter = Lists.newLinkedList();
        for (Member member : allMembers) {
            // The root period, whose number equals the dimension number, is always kept; every
            // other member must have digits at those positions or parseInt throws.
            if (dimension.getNumber().equals(member.getNumber())) {
                filter.add(member);
            } else {
                int year = Integer.parseInt(member.getNumber().substring(2, 6));
                if (periodSet.contains(year)) {
                    filter.add(member);
                }
            }
        }
        return filter;
    }
    /**
     * @description 构造dataset的格式描述, 按照模型中的数据集构造
     */
    private String createXml(IModelCacheHelper modelCache, Dataset dataset
    		,Map<String, Set<String>> cubeMemberMap
    		,Set<String> needPreDims
    		, Map<String, Set<String>> refPropMap) {
    	// 创建文档对象
        Document doc = DocumentHelper.createDocument();
        // schema
        Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");
        // The cubeInput parameter names the fact table; each dimension below gets a Parameter
        // named by its dimension number, matching a key in the getParam map.
        schema.addElement("Parameter").addAttribute("name", "cubeInput").addAttribute("type", "Table");
        // 维度成员
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            // 维度成员
            schema.addElement("Parameter").addAttribute("name", dimNum).addAttribute("type", "Table");
            // 维度描述
            Dimension dimension = modelCache.getDimension(dimNum);
            // The dimension is named by its short number and reads the table named by its full
            // number, keyed on fid.
            Element dimensionEle = schema.addElement("Dimension").addAttribute("name", dimension.getShortNumber())
                    .addAttribute("primaryKey", "fid").addAttribute("table", dimension.getNumber());
            // 层级
            Element hierarchy = dimensionEle.addElement("Hierarchy").addAttribute("name", dimension.getShortNumber() + " hierarchy");
            Element level = hierarchy.addElement("Level").addAttribute("name", dimension.getShortNumber() + " Level")
                    .addAttribute("column", "fid");
            // A parent column makes the level a parent-child hierarchy; only dimensions that keep
            // their tree have the fparent column in getParam.
            if (dimension.isKeepTree()) {
                level.addAttribute("parentColumn", "fparent");
            }
            if (dimension.isOrder()) {
                level.addAttribute("orderBy", "fnumber");
            }
            // name
            level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
            if (dimension.hasWeight()) {
                level.addElement("Property").addAttribute("name", "weight").addAttribute("column", "fweight");
            }
            if (dimension.hasAggregate()) {
                level.addElement("Property").addAttribute("name", "disableAgg").addAttribute("column", "faggregate");
            }
            if (dimension.hasProperty()) {
                level.addElement("Property").addAttribute("name", "property").addAttribute("column", "fproperty");
            }
            
            //处理引用的普通属性
            if (refPropMap != null) {
    			Set<String> props = refPropMap.get(dimNum);
    			if (CollectionUtils.isNotEmpty(props)) {
    				for (String prop : props) {
    					// Each referenced property becomes a Property whose column name equals the
    					// property number, the same name getParam uses for its column.
    					level.addElement("Property").addAttribute("name", prop).addAttribute("column", prop);
    				}
    			}
    		}
        }

        // DimensionUsage order: needPreDims that are in cubeMemberMap first, in set iteration
        // order, then the budget period, then the rest. The skip in the last loop makes each
        // dimension appear exactly once, whether or not the budget period is in needPreDims.
        Element cube = schema.addElement("Cube").addAttribute("name", dataset.getNumber())
                .addAttribute("table", "cubeInput");
        //需要前置的维度先放入
        for (String needPreDim : needPreDims) {
            if(cubeMemberMap.containsKey(needPreDim)){
                dimPutInXml(modelCache, cube, needPreDim);
            }
        }
        //预算期间也前置
        if (!needPreDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())
                && cubeMemberMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())){
            dimPutInXml(modelCache, cube, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            if(needPreDims.contains(dimNum)||SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)){
                continue;
            }
            dimPutInXml(modelCache, cube, dimNum);
        }

        // measure
        cube.addElement("Measure").addAttribute("name", "va").addAttribute("column", "fvalue")
                .addAttribute("aggregator", "sum");

        return doc.asXML();
    }

    private void dimPutInXml(IModelCacheHelper modelCache, Element cube, String dimNum) {
        Dimension dimension = modelCache.getDimension(dimNum);
        // The foreignKey must equal the cube column name built in createCubeInput; both come from
        // getDimAlias.
        cube.addElement("DimensionUsage").addAttribute("name", dimension.getShortNumber())
                .addAttribute("foreignKey", getDimAlias(dimension));
    }

    private String getDimAlias(Dimension dimension) {
        // The alias is the dimension number; changing it changes both the fact column names and
        // the foreign keys together.
        return dimension.getNumber();
    }

}

/*
 * Builds what an OLAP query connection needs for one dataset: an XML schema, the table inputs that
 * the schema's parameters name, and connection settings. getSchema and getSchemaParam both take
 * their dimensions from getSchemaDimensions, which drops dimensions flagged as optimized in the
 * properties. getCubeMeta drops the same ones, so after the leading fvalue column the fact columns
 * line up by position with the cube's DimensionUsage elements. getSchemaParam loads fact rows for
 * the entity members in scope, builds one member input per dimension, and keeps the map so
 * getSchemaParams can return it later. Optimize tags must be set before both schema methods run,
 * because each reads them separately.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.query.param.AbstractInput;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>
 *        olap查询连接的配置：schema描述（维度、层级、cube、度量）、schema参数（事实数据input、维度成员input）及连接配置
 */
public class ParamConfig implements IParamConfig {

    /** schema中事实数据参数名 */
    public static final String CUBE_INPUT = "cubeInput";

    /**
     * Each call creates a new config with its own properties, check and schema params; nothing is
     * shared between instances.
     */
    public static IParamConfig get(ParamManager paramManager) {
        return new ParamConfig(paramManager);
    }

    private ParamManager paramManager = null;

    protected ParamManager getParamManager() {
        return this.paramManager;
    }

    private IParamCheck check = null;

    private IKDProperties properties = new KDProperties();

    /**
     * Holds the last map built by getSchemaParam; it is empty until that runs and is replaced on
     * each call, not merged.
     */
    private Map<String, Object> schemaParams = new HashMap<>();

    /**
     * The check is bound to the same manager that supplies parameter values to this config.
     */
    public ParamConfig(ParamManager paramManager) {
        this.paramManager = paramManager;
        this.check = new ParamCheck(paramManager);
    }

    /**
     * 维度成员是否带权重
     */
    public static boolean hasWeight(Dimension dimension) {
        // A null dimension counts as having no weight, and hasAggregate and hasProperty follow the
        // same rule.
        return dimension != null && dimension.hasWeight();
    }

    /**
     * 维度成员是否控制聚合
     */
    public static boolean hasAggregate(Dimension dimension) {
        return dimension != null && dimension.hasAggregate();
    }

    /**
     * 维度成员是否带存储类型属性
     */
    public static boolean hasProperty(Dimension dimension) {
        return dimension != null && dimension.hasProperty();
    }

    @Override
    public InputStream getSchema(QueryParameter param, DatasetParameter dataset) {
        Document doc = DocumentHelper.createDocument();
        Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");
        // The fact-table parameter is declared before any dimension, and its name is the table the
        // Cube element reads.
        schema.addElement("Parameter").addAttribute("name", CUBE_INPUT).addAttribute("type", "Table");

        // Both lists skip the same optimized dimensions, so the i-th schema dimension matches cube
        // field i + 1.
        List<Dimension> dimensions = getSchemaDimensions(dataset);
        RowMeta cubeMeta = getCubeMeta(dataset.getDimension());
        for (Dimension dimension : dimensions) {
            // The parameter is named by the dimension number, the key getSchemaParam uses for its
            // member input; the Dimension element uses the short number and a fid/fparent
            // parent-child level.
            schema.addElement("Parameter").addAttribute("name", dimension.getNumber()).addAttribute("type", "Table");
            Element dimensionEle = schema.addElement("Dimension").addAttribute("name", dimension.getShortNumber())
                    .addAttribute("primaryKey", "fid").addAttribute("table", dimension.getNumber());
            Element hierarchy = dimensionEle.addElement("Hierarchy")
                    .addAttribute("name", dimension.getShortNumber() + " hierarchy");
            Element level = hierarchy.addElement("Level").addAttribute("name", dimension.getShortNumber() + " Level")
                    .addAttribute("column", "fid").addAttribute("parentColumn", "fparent");
            level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
            // At most one extra property is added, with weight first, then aggregate, then storage
            // type; a dimension with both weight and aggregate gets only the weight property.
            if (hasWeight(dimension)) {
                level.addElement("Property").addAttribute("name", "weight").addAttribute("column", "fweight");
            } else if (hasAggregate(dimension)) {
                level.addElement("Property").addAttribute("name", "disableAgg").addAttribute("column", "faggregate");
            } else if (hasProperty(dimension)) {
                level.addElement("Property").addAttribute("name", "property").addAttribute("column", "fbptype");
            }
        }

        Element cube = schema.addElement("Cube").addAttribute("name", getCubeName(dataset))
                .addAttribute("table", CUBE_INPUT);
        // 事实数据第0列为值，其后按维度顺序
        for (int i = 0, in = dimensions.size(); i < in; i++) {
            // Offset by one because field 0 is fvalue; with dimensions A and B not optimized, A
            // joins on field 1 and B on field 2.
            cube.addElement("DimensionUsage").addAttribute("name", dimensions.get(i).getShortNumber())
                    .addAttribute("foreignKey", cubeMeta.getField(i + 1).getName());
        }
        // The single measure sums fvalue across the rows that match each member combination.
        cube.addElement("Measure").addAttribute("name", "va").addAttribute("column", "fvalue")
                .addAttribute("aggregator", "sum");

        // The XML is serialized to UTF-8 bytes and fully held in memory.
        return new ByteArrayInputStream(doc.asXML().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * schema中cube的名称，即数据集编码
     */
    public static String getCubeName(DatasetParameter dataset) {
        // Falls back to the cube number when the dataset carries no dataset object.
        DynamicObject datasetObj = dataset.getDataset();
        return datasetObj != null ? datasetObj.getString("number") : dataset.getCube().getNumber();
    }

    /**
     * 参与schema的维度（去掉被优化的维度）
     */
    protected List<Dimension> getSchemaDimensions(DatasetParameter dataset) {
        // Keeps the dataset's dimension order, which the cube's foreign-key columns depend on.
        List<Dimension> dimensions = new ArrayList<>(dataset.getDimension().size());
        for (Dimension dimension : dataset.getDimension()) {
            if (!hasOptimizeDimension(dimension.getNumber())) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    @Override
    public Map getSchemaParam(QueryParameter param, DatasetParameter dataset, IKDOlapRequest request) {
        // CUBE_INPUT maps to an Input array, and each schema dimension number maps to a single
        // member Input.
        Map<String, Object> params = new HashMap<>(16);
        List<Input> cubeInputs = getCubeInputs(param, dataset, request);
        params.put(CUBE_INPUT, cubeInputs.toArray(new Input[cubeInputs.size()]));

        // One filter, carrying the query parameter and the request, is shared by every dimension's
        // member input.
        MemberFilter filter = new MemberFilter();
        filter.setQueryParameter(param);
        filter.setOlapRequest(request);
        for (Dimension dimension : getSchemaDimensions(dataset)) {
            params.put(dimension.getNumber(),
                    getDimensionMemberInput(request, dataset.getCube(), dimension, filter, null));
        }
        // The map is stored as well as returned so getSchemaParams can give the same instance
        // back.
        this.schemaParams = params;
        return params;
    }

    @Override
    public Map getSchemaParams() {
        return this.schemaParams;
    }

    @Override
    public OlapConfig getSchemaConfig(IKDOlapRequest request) {
        // The request is not consulted; every call returns a new config with these two flags set.
        OlapConfig config = new OlapConfig();
        config.BUILD_AUTOJOINFACTSQL = false;
        config.FOREAS = true;
        return config;
    }

    @Override
    public IParamCheck getCheck() {
        return this.check;
    }

    @Override
    public IKDProperties getProperties() {
        return this.properties;
    }

    @Override
    public String getParamValue(String key) {
        // Returns null when there is no manager, and getCubeInputs then treats that as having no
        // fact tables.
        return getParamManager() != null ? getParamManager().getParamValue(key) : null;
    }

    @Override
    public boolean hasOptimizeDimension(String dimensionNumber) {
        // The flag key is the prefix plus the dimension number; a missing property means the
        // dimension is not optimized.
        IKDValue value = getProperties().getPropertyValue("OPTIMIZE_TAG_" + dimensionNumber);
        return value != null && KDValue.valueOf(OlapConstant.OPTIMIZE_VALUE_TRUE).compareTo(value);
    }

    @Override
    public boolean hasOptimizeDimensionBySN(String dimensionSn) {
        // A serial number goes through the same lookup as a dimension number.
        return hasOptimizeDimension(dimensionSn);
    }

    @Override
    public boolean hasOptimizeEntity() {
        return hasOptimizeDimension(SysDimensionEnum.Entity.getNumber());
    }

    /**
     * 事实数据：从ParamManager记录的数据事实表中读取参与查询组织（含其明细组织）的数据
     */
    protected List<Input> getCubeInputs(QueryParameter queryParameter, DatasetParameter datasetParameter,
                                        IKDOlapRequest queryParam) {
        List<Input> inputs = new LinkedList<>();
        RowMeta rowMeta = getCubeMeta(datasetParameter.getDimension());

        Set<String> tables = new LinkedHashSet<>();
        // The value is a JSON object keyed by dataset id as a string, each entry an array of table
        // names; for dataset 123, {"123":["t_a","t_b"]} gives two tables. A missing key leaves the
        // set empty, and repeated names collapse.
        String factTables = getParamValue("DATA_FACT_TABLES");
        if (factTables != null) {
            JSONArray array = JSON.parseObject(factTables).getJSONArray(String.valueOf(datasetParameter.getDatasetId()));
            if (array != null) {
                for (int i = 0, in = array.size(); i < in; i++) {
                    tables.add(array.getString(i));
                }
            }
        }

        // Merges the query's organizations with those referenced by calculations, and the set
        // removes duplicates.
        Set<String> orgNumbers = new LinkedHashSet<>(queryParameter.getRefOrgUnits());
        Set<String> calcOrgs = queryParam.getRefMemberByCalc(datasetParameter.getCube(), false)
                .get(SysDimensionEnum.Entity.getNumber());
        if (calcOrgs != null) {
            orgNumbers.addAll(calcOrgs);
        }
        Dimension orgDim = datasetParameter.getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
        Set<Long> orgIds = new LinkedHashSet<>();
        for (String orgNumber : orgNumbers) {
            // Numbers not found in the entity dimension are skipped silently.
            Member org = orgDim.getMember(orgNumber);
            if (org == null) {
                continue;
            }
            // A non-leaf organization is replaced by its leaves, because the fact query filters on
            // leaf ids only.
            if (org.isLeaf()) {
                orgIds.add(org.getId());
            } else {
                for (Member leaf : org.getLeaf()) {
                    orgIds.add(leaf.getId());
                }
            }
        }

        List<Object[]> rows = new LinkedList<>();
        // When either set is empty, no SQL runs, a stats note is recorded, and an empty FactInput
        // is still returned.
        if (!tables.isEmpty() && !orgIds.isEmpty()) {
            StringBuilder columns = new StringBuilder();
            for (int i = 0, in = rowMeta.getFieldCount(); i < in; i++) {
                columns.append(rowMeta.getField(i).getName()).append(',');
            }
            // Drops the trailing comma; fvalue is always the first field, so the builder is never
            // empty.
            columns.setLength(columns.length() - 1);
            // One placeholder per id, so three organization ids give "in (?,?,?)".
            StringBuilder where = new StringBuilder(" where forgunitid in (");
            for (int i = 0, in = orgIds.size(); i < in; i++) {
                where.append(i == 0 ? "?" : ",?");
            }
            where.append(')');
            // The array iterates the same LinkedHashSet as the placeholder loop, so each value
            // lines up with its placeholder.
            Object[] sqlParams = orgIds.toArray();
            for (String table : tables) {
                // The same column list and filter are reused for each table, and rows from every
                // table go into one list.
                String sql = "select " + columns + " from " + table + where;
                // The dataset is closed after each table, even when reading fails.
                try (DataSet ds = DB.queryDataSet("query cubeData", DBRoute.of("epm"), sql, sqlParams)) {
                    for (Row row : ds) {
                        Object[] obj = new Object[rowMeta.getFieldCount()];
                        for (int x = 0, xn = rowMeta.getFieldCount(); x < xn; x++) {
                            // Values are read by column name in rowMeta order, so each array
                            // matches the FactInput's row layout.
                            obj[x] = row.get(rowMeta.getField(x).getName());
                        }
                        rows.add(obj);
                    }
                }
            }
        } else {
            queryParameter.getStats().addInfo("fact table or org member is null.");
        }
        inputs.add(new FactInput(rowMeta, rows));
        return inputs;
    }

    /**
     * 事实数据的列：fvalue，其后为各维度（被优化的维度除外）的成员字段
     */
    protected RowMeta getCubeMeta(List<Dimension> dims) {
        List<Field> fieldList = new ArrayList<>();
        // fvalue always comes first, which is why the schema's DimensionUsage indexes start at 1.
        fieldList.add(new Field("fvalue", DataType.BigDecimalType));
        for (Dimension dim : dims) {
            if (hasOptimizeDimension(dim.getNumber())) {
                continue;
            }
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                // User-defined dimensions use 'f' plus their mapped field; others take their
                // column name from the OlapConstant field map.
                fieldList.add(new Field('f' + dim.getFieldMapped(), dim.getNumber(), getDimDataType(), false));
            } else {
                fieldList.add(new Field((String) OlapConstant.getFieldMap().get(dim.getNumber()), dim.getNumber(),
                        getDimDataType(), false));
            }
        }
        return new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
    }

    /**
     * 事实表中维度成员字段的类型，KD为成员id
     */
    protected DataType getDimDataType() {
        // Members are stored as ids, so dimension columns are longs; subclasses can override this
        // type.
        return DataType.LongType;
    }

    protected Input getDimensionMemberInput(IKDOlapRequest queryParam, IKDCube cube, Dimension dimension,
                                            IMemberFilter filter, Map<String, Long> dimViews) {
        // Views are passed as null from getSchemaParam, so no view mapping applies to those
        // inputs.
        return new DimensionMemberInput().of(queryParam, cube, dimension, filter, dimViews);
    }

    /**
     * 已读入内存的事实数据
     */
    private static class FactInput extends AbstractInput {

        private static final long serialVersionUID = 5260113358627712497L;

        private RowMeta rowMeta;

        private List<Object[]> rows;

        /**
         * The row list is kept, not copied, so rows added to it after construction are still seen.
         */
        FactInput(RowMeta rowMeta, List<Object[]> rows) {
            this.rowMeta = rowMeta;
            this.rows = rows;
        }

        @Override
        public Iterator<Object[]> createIterator() {
            // Iterates the live list, so several iterators read the same rows.
            return rows.iterator();
        }

        @Override
        public RowMeta getRowMeta() {
            return rowMeta;
        }

        @Override
        public void close() {
            // Clearing releases the loaded rows; after close, any new iterator yields nothing.
            rows.clear();
        }
    }
}

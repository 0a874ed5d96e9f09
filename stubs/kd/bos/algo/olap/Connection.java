/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap): the members the module calls, working on
 * the cube that the module hands in (an XML schema, a "cubeInput" of fact rows and one member table per dimension).
 * executeMdxQuery evaluates the module's select statements and the rules registered through MetadataAPI (see
 * impl.MdxEvaluator); it is no general MDX engine. This file: the connection: it reads the schema (dimensions with
 * their member table, key, name, parent and property columns; the cube's fact columns and measure), the member tables
 * and the fact rows, and keeps its rules and the connections linked to it. */
package kd.bos.algo.olap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.MdxEvaluator;
import kd.bos.algo.olap.impl.MetadataAPIImpl;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Connection {

    private final Map params;
    private final Map<Object, Connection> links = new HashMap<>();
    private final MetadataAPIImpl metadataAPI = new MetadataAPIImpl();
    /** Fact column (foreign key) to dimension name, from the schema's Cube/DimensionUsage elements. */
    private final Map<String, String> usages = new LinkedHashMap<>();
    /** Dimension name to the Level element describing the rows of its member table. */
    private final Map<String, Element> dimensionLevels = new LinkedHashMap<>();
    private final Map<String, String> dimensionTables = new HashMap<>();
    private String cubeName;
    private String measureColumn = "fvalue";
    private String id;
    private SchemaReader schemaReader;
    private MdxEvaluator evaluator;

    Connection(InputStream schema, Map params, OlapConfig config) {
        this.params = params == null ? Collections.emptyMap() : params;
        if (schema != null) {
            readSchema(schema);
        }
    }

    private void readSchema(InputStream schema) {
        Document doc;
        try {
            doc = new SAXReader().read(schema);
        } catch (DocumentException e) {
            throw new OlapException("Bad OLAP schema: " + e.getMessage(), e);
        }
        Element root = doc.getRootElement();
        for (Element dimension : root.elements("Dimension")) {
            Element hierarchy = dimension.element("Hierarchy");
            Element level = hierarchy == null ? null : hierarchy.element("Level");
            dimensionLevels.put(dimension.attributeValue("name"), level);
            dimensionTables.put(dimension.attributeValue("name"), dimension.attributeValue("table"));
        }
        Element cube = root.element("Cube");
        if (cube != null) {
            cubeName = cube.attributeValue("name");
            for (Element usage : cube.elements("DimensionUsage")) {
                usages.put(usage.attributeValue("foreignKey"), usage.attributeValue("name"));
            }
            Element measure = cube.element("Measure");
            if (measure != null && measure.attributeValue("column") != null) {
                measureColumn = measure.attributeValue("column");
            }
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addLink(Object linkId, Connection connection) {
        links.put(linkId, connection);
    }

    /** The connection linked under this id (LinkValue's first argument), or null. */
    public Connection getLink(Object linkId) {
        return links.get(linkId);
    }

    public MetadataAPI getMetadataAPI() {
        return metadataAPI;
    }

    /** Evaluates a select statement (see MdxEvaluator), each axis filtered by its element of the relation filter. */
    public MdxResult executeMdxQuery(String mdx, List<String[]>[] dimMemberRelation) {
        return getEvaluator().select(mdx, dimMemberRelation);
    }

    /** The evaluator over this connection's cube; the member tables and fact rows are read on first use. */
    public MdxEvaluator getEvaluator() {
        if (evaluator == null) {
            Cube cube = getSchemaReader().getCube();
            List<Object[]> facts = new ArrayList<>();
            for (CustomizedInput input : inputs(params.get("cubeInput"))) {
                readFacts(input, cube, facts);
            }
            evaluator = new MdxEvaluator(this, cube, metadataAPI, facts);
        }
        return evaluator;
    }

    /**
     * Adds the rows of a fact input as {value, member of each schema dimension (null for a dimension that the input
     * lacks)}; columns that are neither the measure nor a used dimension are left out.
     */
    private void readFacts(CustomizedInput input, Cube cube, List<Object[]> facts) {
        RowMeta meta = input.getRowMeta();
        Dimension[] dims = cube.getDimensions(true);
        int valueIndex = -1;
        int[] dimIndexes = new int[dims.length];
        Arrays.fill(dimIndexes, -1);
        for (int i = 0; i < meta.getFieldCount(); i++) {
            String column = meta.getField(i).getName();
            if (column.equalsIgnoreCase(measureColumn)) {
                valueIndex = i;
                continue;
            }
            String dimName = usages.get(column);
            for (int d = 0; dimName != null && d < dims.length; d++) {
                if (dims[d].getName().equals(dimName)) {
                    dimIndexes[d] = i;
                }
            }
        }
        try {
            Iterator<Object[]> rows = input.createIterator();
            while (rows.hasNext()) {
                Object[] row = rows.next();
                Object[] fact = new Object[dims.length + 1];
                fact[0] = valueIndex < 0 ? null : row[valueIndex];
                for (int d = 0; d < dims.length; d++) {
                    Object key = dimIndexes[d] < 0 ? null : row[dimIndexes[d]];
                    fact[d + 1] = key == null ? null : ((DimensionImpl) dims[d]).memberOfKey(key);
                }
                facts.add(fact);
            }
        } finally {
            input.close();
        }
    }

    public SchemaReader getSchemaReader() {
        if (schemaReader == null) {
            List<Dimension> dimensions = new ArrayList<>();
            for (Map.Entry<String, Element> entry : dimensionLevels.entrySet()) {
                dimensions.add(readDimension(entry.getKey(), entry.getValue()));
            }
            schemaReader = new SchemaReader(new Cube(cubeName, dimensions));
        }
        return schemaReader;
    }

    /** A dimension over its table parameter: key from the Level's column, name from its "name" property, parent from parentColumn. */
    private Dimension readDimension(String name, Element level) {
        String keyColumn = level == null ? null : level.attributeValue("column");
        String parentColumn = level == null ? null : level.attributeValue("parentColumn");
        String nameColumn = keyColumn;
        Map<String, String> propertyColumns = new LinkedHashMap<>();
        if (level != null) {
            for (Element property : level.elements("Property")) {
                if ("name".equals(property.attributeValue("name"))) {
                    nameColumn = property.attributeValue("column");
                } else {
                    propertyColumns.put(property.attributeValue("name"), property.attributeValue("column"));
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (CustomizedInput input : inputs(params.get(dimensionTables.get(name)))) {
            RowMeta meta = input.getRowMeta();
            int keyIndex = keyColumn == null ? 0 : Math.max(0, meta.getFieldIndex(keyColumn));
            int nameIndex = nameColumn == null ? keyIndex : Math.max(0, meta.getFieldIndex(nameColumn));
            int parentIndex = parentColumn == null ? -1 : meta.getFieldIndex(parentColumn);
            List<Integer> propertyIndexes = new ArrayList<>();
            for (String column : propertyColumns.values()) {
                propertyIndexes.add(meta.getFieldIndex(column));
            }
            Iterator<Object[]> it = input.createIterator();
            while (it.hasNext()) {
                Object[] row = it.next();
                Object[] member = new Object[3 + propertyIndexes.size()];
                member[0] = row[keyIndex];
                member[1] = row[nameIndex];
                member[2] = parentIndex < 0 ? null : row[parentIndex];
                for (int i = 0; i < propertyIndexes.size(); i++) {
                    member[3 + i] = propertyIndexes.get(i) < 0 ? null : row[propertyIndexes.get(i)];
                }
                rows.add(member);
            }
        }
        return new DimensionImpl(name, rows, new ArrayList<>(propertyColumns.keySet()));
    }

    /** The row inputs held in a parameter: an Input[], a collection of them, or one. */
    private static List<CustomizedInput> inputs(Object param) {
        Collection<?> all = param instanceof Object[] ? Arrays.asList((Object[]) param)
                : param instanceof Collection ? (Collection<?>) param : Collections.singletonList(param);
        List<CustomizedInput> inputs = new ArrayList<>();
        for (Object input : all) {
            if (input instanceof CustomizedInput) {
                inputs.add((CustomizedInput) input);
            }
        }
        return inputs;
    }

    public void close() {
        evaluator = null;
        links.clear();
    }
}

/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: the connection; its query reads the fact rows of "cubeInput" as they are. */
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
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.MemberImpl;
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
    private final Map<String, String> usages = new HashMap<>();
    /** Dimension name to its member table parameter and the Level element describing its rows. */
    private final Map<String, Element> dimensionLevels = new LinkedHashMap<>();
    private final Map<String, String> dimensionTables = new HashMap<>();
    private String cubeName;
    private String measureColumn = "fvalue";
    private String id;
    private List<Cell> cells;
    private SchemaReader schemaReader;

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

    public MetadataAPI getMetadataAPI() {
        return metadataAPI;
    }

    /** The fact rows of the cube input, one cell per row (value column and one member per dimension column); the MDX is not read. */
    public MdxResult executeMdxQuery(String mdx, List<String[]>[] dimMemberRelation) {
        if (cells == null) {
            cells = new ArrayList<>();
            for (CustomizedInput input : inputs(params.get("cubeInput"))) {
                readFacts(input);
            }
        }
        return new MdxResult(cells);
    }

    private void readFacts(CustomizedInput input) {
        RowMeta meta = input.getRowMeta();
        int valueIndex = -1;
        List<Integer> dimIndexes = new ArrayList<>();
        List<Dimension> dims = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Field field = meta.getField(i);
            if (field.getName().equalsIgnoreCase(measureColumn)) {
                valueIndex = i;
                continue;
            }
            String dimName = usages.get(field.getName());
            if (dimName == null) {
                dimName = usages.getOrDefault(field.getAlias(), field.getAlias());
            }
            dimIndexes.add(i);
            dims.add(new DimensionImpl(dimName, Collections.emptyList()));
        }
        try {
            Iterator<Object[]> rows = input.createIterator();
            while (rows.hasNext()) {
                Object[] row = rows.next();
                Member[] context = new Member[dimIndexes.size()];
                for (int d = 0; d < context.length; d++) {
                    Object number = row[dimIndexes.get(d)];
                    context[d] = new MemberImpl(number == null ? null : number.toString(), null, dims.get(d));
                }
                cells.add(new Cell(context, valueIndex < 0 ? null : row[valueIndex]));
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

    /** A dimension with the members of its table parameter: name from the "name" property column, parent from parentColumn. */
    private Dimension readDimension(String name, Element level) {
        List<String[]> members = new ArrayList<>();
        String nameColumn = level == null ? null : level.attributeValue("column");
        String parentColumn = level == null ? null : level.attributeValue("parentColumn");
        if (level != null) {
            for (Element property : level.elements("Property")) {
                if ("name".equals(property.attributeValue("name"))) {
                    nameColumn = property.attributeValue("column");
                }
            }
        }
        for (CustomizedInput input : inputs(params.get(dimensionTables.get(name)))) {
            RowMeta meta = input.getRowMeta();
            int nameIndex = nameColumn == null ? 0 : Math.max(0, meta.getFieldIndex(nameColumn));
            int parentIndex = parentColumn == null ? -1 : meta.getFieldIndex(parentColumn);
            Iterator<Object[]> rows = input.createIterator();
            while (rows.hasNext()) {
                Object[] row = rows.next();
                Object parent = parentIndex < 0 ? null : row[parentIndex];
                members.add(new String[]{String.valueOf(row[nameIndex]), parent == null ? null : parent.toString()});
            }
        }
        return new DimensionImpl(name, members);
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
        cells = null;
        links.clear();
    }
}

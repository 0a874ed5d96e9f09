/* Stand-in for the sibling module's dynamic info table (kd.epm.eb.common.model.DynamicInfoCollection): a titled list of rows over named fields. */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DynamicInfoCollection {
    private final String title;
    private final String[] fields;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String title, String[] fields) {
        this.title = title;
        this.fields = fields;
    }

    public void addInfo(Object[] row) {
        values.add(new InfoObject(Arrays.asList(row)));
    }

    public List<InfoObject> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return title + Arrays.toString(fields) + values;
    }

    /** One row. */
    public static class InfoObject {
        private final List<Object> values;

        InfoObject(List<Object> values) {
            this.values = values;
        }

        public List<Object> getValues() {
            return values;
        }
    }
}

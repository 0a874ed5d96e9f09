/* Stand-in for the OLAP client's fixed dimension (kd.bos.olap.dataSources.FixedDimension): a dimension held at one member. */
package kd.bos.olap.dataSources;

public class FixedDimension {

    private final String name;
    private final Object value;

    public FixedDimension(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

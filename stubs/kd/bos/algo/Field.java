/* Stand-in for the platform's row-set column (kd.bos.algo.Field): a name, an alias and a type. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /** The second name a column may carry (a dimension number beside its fact column). */
    public String getAlias() {
        return alias;
    }
}

/*
 * Stand-in for the sibling module's metric data types (kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum): the index is
 * the text a metric member carries as its "datatype".
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    TEXT("4"),
    DATE("5"),
    ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** Whether a metric of this data type holds numbers; a metric without data type counts as currency. */
    public static boolean isNumber(Object datatype) {
        if (datatype == null)
            return true;
        String index = String.valueOf(datatype);
        return CURRENCY.index.equals(index) || NONMONETARY.index.equals(index) || RATE.index.equals(index);
    }
}

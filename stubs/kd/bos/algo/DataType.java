/* Stand-in for the platform's row-set column types (kd.bos.algo.DataType) and their value conversion. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataType implements Serializable {

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** Converts a value to this type; dates become "yyyy-MM-dd HH:mm:ss" text. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == StringType) {
            return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        }
        BigDecimal number = value instanceof Date ? BigDecimal.valueOf(((Date) value).getTime()) : new BigDecimal(value.toString().trim());
        if (type == IntegerType) {
            return number.intValue();
        }
        return type == LongType ? number.longValue() : number;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Holds one float combination as an array of member numbers, one per float dimension, plus a
 * numeric flag. In filterFloatData, only values with this flag set are expanded into parent
 * combinations. level and seq are stored but take no part in equals or hashCode, so two values
 * with the same members and flag are equal whatever their level or seq.
 */
package kd.epm.eb.olap.impl.query.floatData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * 浮动数据，用来记录浮动行或浮动列，包含浮动成员(是数值成员，返回true)和占位成员(非数值成员，返回false)
 */
public class FloatValue implements Serializable {
    private static final long serialVersionUID = -1791200847999312909L;

    /**
     * 浮动数据的值
     */
    private String[] floatValue = null;

    /**
     * 获取浮动值
     */
    public String[] getFloatValue() {
        return floatValue;
    }

    /**
     * 层级
     */
    private int level;

    /**
     * 序号
     */
    private int seq;

    /**
     * 保存的是不是数值成员的数据
     */
    private boolean hasNumeric = true;

    /**
     * 设置是否有数值成员
     */
    public void setHasNumeric(boolean hasNumeric) {
        this.hasNumeric = hasNumeric;
    }

    /**
     * 是否有数值成员
     */
    public boolean isHasNumeric() {
        return hasNumeric;
    }

    /**
     * 创建默认保存的是数值成员的数据
     * 
     * @param floatValue 浮动的数值，一般指维度-成员
     */
    public FloatValue(String[] floatValue) {
        super();
        // The array is stored as given, not copied, and getFloatValue returns that same array, so
        // changes made through either are shared.
        this.floatValue = floatValue;
    }

    /**
     * 创建浮动成员数据
     * 
     * @param floatValue 浮动的数值，一般指维度-成员
     * @param hasNumeric 是否数值成员的数据
     */
    public FloatValue(String[] floatValue, boolean hasNumeric) {
        super();
        this.floatValue = floatValue;
        this.hasNumeric = hasNumeric;
    }

    /**
     * 获取层级
     */
    public int getLevel() {
        return level;
    }

    /**
     * 设置层级
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取序号
     */
    public int getSeq() {
        return seq;
    }

    /**
     * 设置序号
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FloatValue that = (FloatValue)o;
        // Arrays are compared by content, so separately built arrays holding the same numbers
        // match; hashCode combines the same two fields to stay consistent with equals.
        return hasNumeric == that.hasNumeric && Arrays.equals(floatValue, that.floatValue);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(hasNumeric);
        result = 31 * result + Arrays.hashCode(floatValue);
        return result;
    }

    @Override
    public String toString() {
        return "FloatValue{" +
                "floatValue=" + Arrays.toString(floatValue) +
                ", level=" + level +
                ", seq=" + seq +
                ", hasNumeric=" + hasNumeric +
                '}';
    }
}

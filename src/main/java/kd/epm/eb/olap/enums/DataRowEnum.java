/*
 * Enumerates the data row kinds: data, difference, difference ratio and custom. Each kind has a
 * localized display name, a code string and an integer index, and valueOf(int) finds a kind by
 * that index.
 */
package kd.epm.eb.olap.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数据行枚举：数据/差异/差异率/自定义
 */
public enum DataRowEnum {

    DATA(getData(), "DATA", 0),
    DIFF(getDiff(), "DIFF", 1),
    RATIO(getRatio(), "RATIO", 2),
    /**
     * CUSTOM uses index 9, which leaves a gap after 2.
     */
    CUSTOM(getCustom(), "CUSTOM", 9);

    private MultiLangEnumBridge name;
    private String number;
    private int index;

    private static MultiLangEnumBridge getCustom() {
        return new MultiLangEnumBridge("自定义", "DataRowEnum_9", "epm-eb-olap");
    }

    private static MultiLangEnumBridge getRatio() {
        return new MultiLangEnumBridge("差异率", "DataRowEnum_2", "epm-eb-olap");
    }

    private static MultiLangEnumBridge getDiff() {
        return new MultiLangEnumBridge("差异", "DataRowEnum_1", "epm-eb-olap");
    }

    private static MultiLangEnumBridge getData() {
        return new MultiLangEnumBridge("数据", "DataRowEnum_0", "epm-eb-olap");
    }

    DataRowEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    /**
     * Resolves the display text through the bridge's loadKDString on each call instead of caching
     * it.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Scans the constants one by one. An index with no match, such as 3, returns null instead of
     * throwing, so callers must check the result.
     */
    public static DataRowEnum valueOf(int index) {
        for (DataRowEnum v : DataRowEnum.values()) {
            if (v.getIndex() == index) {
                return v;
            }
        }
        return null;
    }

}

/*
 * Reads boolean and string flags from a request's property set and turns them into yes/no answers
 * for the query and save paths. Every boolean flag goes through getPropertyValue, so a missing
 * property set, key or value reads as false. isCalcBizRule, isSaveData, isSafe and isCompareValue
 * invert an IGNORE_ flag, so they return true unless that flag is set.
 */
package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

public class PropertyUtils {

    /**
     * Boolean.parseBoolean counts only the string "true", in any letter case, as set; values such
     * as "yes" or "1" read as false.
     */
    private static boolean getPropertyValue(IKDProperties properties, String propertyKey) {
        if (properties != null && propertyKey != null) {
            IKDValue value = properties.getPropertyValue(propertyKey);
            return (value != null) && (Boolean.parseBoolean(value.getString()));
        }
        return false;
    }

    /**
     * Null when the property set, the key or the value is missing.
     */
    private static String getPropertyStringValue(IKDProperties properties, String propertyKey) {
        if (properties != null && propertyKey != null) {
            IKDValue value = properties.getPropertyValue(propertyKey);
            if (value != null) {
                return value.getString();
            }
            return null;
        }
        return null;
    }

    public static boolean isIgnDataset(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_DATASET");
    }

    public static boolean isCalcBizRule(IKDProperties properties) {
        boolean hasIgnCalc = getPropertyValue(properties, "IGNORE_CALC");
        if (hasIgnCalc) {
            return false;
        }
        return true;
    }

    public static boolean isSaveData(IKDProperties properties) {
        boolean hasIgnSave = getPropertyValue(properties, "IGNORE_SAVE");
        if (hasIgnSave) {
            return false;
        }
        return true;
    }

    public static boolean isIgnReadPerm(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_PERM_READ");
    }

    public static boolean isIgnWritePerm(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_PERM_SAVE");
    }

    public static boolean isIgnoreDataLock(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_DATA_LOCK");
    }

    public static boolean isIgnSaveOtherData(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_SAVE_TEXT");
    }

    public static boolean isIgnSaveTransaction(IKDProperties properties) {
        return getPropertyValue(properties, "IGNORE_SAVE_TRANSACTION");
    }

    /**
     * The literal is on the left and the comparison is case-sensitive, so a missing save type
     * gives false rather than an exception.
     */
    public static boolean hasDataByAddTo(IKDProperties properties) {
        return "ADDTO".equals(getSaveDataType(properties));
    }

    private static String getSaveDataType(IKDProperties properties) {
        return getPropertyStringValue(properties, "DATA_SAVE_TYPE");
    }


    public static boolean isSafe(IKDProperties properties) {
        return !getPropertyValue(properties, "IGNORE_SAVE_SAFE");
    }


    public static boolean isCompareValue(IKDProperties properties) {
        return !getPropertyValue(properties, "IGNORE_SAVE_COMPARE_VALUE");
    }

    public static boolean isGetAllData(IKDProperties properties) {
    	return getPropertyValue(properties, "DATA_GET_ALL");
    }
}

/* Stand-in for the sibling module's data lock cache (kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache). */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

public interface IBgmdDataLockCache {

    boolean isEmpty();

    /** Whether a cell is locked; members in the order of BgmdDataLockUtils.getControlDimNumberMap(). */
    boolean isDataLock(String[] members);

    /** Entity number ("" for every entity) to the period mask locked in the year for the version, data type and audit trail. */
    Map<String, Integer> getDataLockMap(String year, String version, String dataType, String auditTrail);

    /** The period mask of an entity in a map from getDataLockMap. */
    Integer getPeriodInteger(Map<String, Integer> entityPeriods, String entityNumber);

    /** Whether a period (the part after the year, e.g. "P01") is in a period mask. */
    boolean isDataLock(Integer periodMask, String period);
}

/*
 * Helpers for listing the fact tables of a cube, optionally narrowed to datasets and versions,
 * together with a small holder that describes one fact table. The single-dataset overloads wrap a
 * non-zero id in a one-element set, or pass null when the id is null or zero, and delegate to the
 * set-based method. That method returns a new empty LinkedList for any input.
 */
package kd.epm.eb.olap.impl.utils.check;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CheckUtils {

    public static List<FactTableInfo> queryFactTable(Long cubeId, Long datasetId) {
        Set<Long> datasetIds = null;
        if (datasetId != null && datasetId != 0) {
            datasetIds = new HashSet<>();
            datasetIds.add(datasetId);
        }
        return queryFactTable(cubeId, datasetIds, null);
    }

    public static List<FactTableInfo> queryFactTable(Long cubeId, Long datasetId, Set<Long> versionIds) {
        Set<Long> datasetIds = null;
        if (datasetId != null && datasetId != 0) {
            datasetIds = new HashSet<>();
            datasetIds.add(datasetId);
        }
        return queryFactTable(cubeId, datasetIds, versionIds);
    }

    public static List<FactTableInfo> queryFactTable(Long cubeId, Set<Long> datasetIds, Set<Long> versionIds) {
        return new LinkedList<>();
    }

    /**
     * Mutable holder of a table key, a partition number and a key. The fields default to null, 0
     * and null until set.
     */
    public static class FactTableInfo {
        private String tableKey = null;

        public void setTableKey(String tableKey) {
            this.tableKey = tableKey;
        }

        public String getTableKey() {
            return this.tableKey;
        }

        private int partition = 0;

        public void setPartition(int partition) {
            this.partition = partition;
        }

        public int getPartition() {
            return this.partition;
        }

        private String key = null;

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Builds an instance in one call by running the three setters in turn.
         */
        public static FactTableInfo of(String tableKey, int partition, String key) {
            FactTableInfo fti = new FactTableInfo();
            fti.setTableKey(tableKey);
            fti.setPartition(partition);
            fti.setKey(key);
            return fti;
        }
    }
}

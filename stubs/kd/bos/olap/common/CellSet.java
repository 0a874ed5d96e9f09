/* Stand-in for the OLAP client's cell set (kd.bos.olap.common.CellSet): values by measure and cell key. */
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public class CellSet {

    private final Map<String, Map<MembersKey, Object>> metricValues;

    /** metricValues: measure -> (cell key -> value). */
    public CellSet(Map<String, Map<MembersKey, Object>> metricValues) {
        this.metricValues = metricValues;
    }

    /** Number of distinct cell keys over all measures. */
    public int getCount() {
        Set<MembersKey> keys = new HashSet<>();
        for (Map<MembersKey, Object> values : metricValues.values()) {
            keys.addAll(values.keySet());
        }
        return keys.size();
    }

    /** kotlin.Pair(cell key, value) per cell of the measure. */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<Pair<MembersKey, Object>> entries = new ArrayList<>();
        for (Map.Entry<MembersKey, Object> entry : metricValues.getOrDefault(measure, Collections.emptyMap()).entrySet()) {
            entries.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return entries.iterator();
    }
}

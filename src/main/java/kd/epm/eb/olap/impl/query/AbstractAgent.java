/*
 * Holds the LogStats passed at construction and hands it to subclasses through getStats.
 */
package kd.epm.eb.olap.impl.query;

import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class AbstractAgent {

    private LogStats stats;

    protected LogStats getStats() {
        return stats;
    }

    public AbstractAgent(@NotNull LogStats stats){
        this.stats = stats;
    }

}

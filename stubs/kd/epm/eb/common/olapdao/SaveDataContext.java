/* Stand-in for the sibling module's save context (kd.epm.eb.common.olapdao.SaveDataContext): which action is saving data. */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

public class SaveDataContext {
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "SaveDataContext(" + event + ")";
    }
}

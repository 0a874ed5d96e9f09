/* Stand-in for the sibling module's data audit events (kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum): which action saved the data. */
package kd.epm.eb.common.elasticsearch;

public enum OlapDataAuditEventEnum {
    BizRule, Report
}

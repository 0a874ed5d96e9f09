/* Stand-in for the sibling module's budget data record (kd.epm.eb.common.model.BgData): member numbers by dimension and a value. */
package kd.epm.eb.common.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class BgData {
    private final Long modelId;
    private final Map<String, Object> members = new LinkedHashMap<>();
    private BigDecimal value;

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public void setMember(String dimNumber, Object member) {
        members.put(dimNumber, member);
    }

    public String getMemberNumber(String dimNumber) {
        Object member = members.get(dimNumber);
        return member == null ? null : member.toString();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return modelId + ":" + members + "=" + value;
    }
}

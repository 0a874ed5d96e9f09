/* Stand-in for the sibling module's budget cell (kd.epm.eb.common.olapdao.BGCell): members by dimension number, a value
 * (BigDecimal or text) and the old value it replaces. */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.cache.impl.Dimension;

import java.util.List;
import java.util.Map;

public class BGCell {
    private final Map<String, String> memberMap;
    private Object value;
    private Object oldValue;
    /** Seconds since the epoch when the value was last set. */
    private int updateTime;

    public BGCell(Map<String, String> memberMap) {
        this(memberMap, null);
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
        this.updateTime = (int) (System.currentTimeMillis() / 1000);
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        this.updateTime = (int) (System.currentTimeMillis() / 1000);
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    /** The members of the dimensions joined with '!'. */
    public String getKey2(List<Dimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions)
            key.append(memberMap.get(dimension.getNumber())).append('!');
        return key.toString();
    }

    /** [null, members of the dimensions...]: the layout of a Shrek row with its value slot left empty. */
    public Object[] getMemberKey(List<Dimension> dimensions) {
        Object[] key = new Object[dimensions.size() + 1];
        for (int i = 0; i < dimensions.size(); i++)
            key[i + 1] = memberMap.get(dimensions.get(i).getNumber());
        return key;
    }

    @Override
    public String toString() {
        return memberMap + ":" + value + (oldValue == null ? "" : " (was " + oldValue + ")");
    }
}

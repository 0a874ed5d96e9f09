/*
 * Holds one display segment of a rule expression. It keeps parallel lists of shown strings and
 * values, plus an insertion-ordered map from a backstage function key to the segment's position in
 * that function. OtherFun.toPanel builds segments this way, and toString joins only the shown
 * strings.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 规则表达式的展示片段：显示文本及其值，以及对应的后台函数key与序号
 */
public class ExprPanel {

    private String key;

    private ExprPanelType type;

    /**
     * 是否可点选（成员片段）
     */
    private boolean clickable;

    /**
     * showStrings and values grow together through addShowStringAndValue, so index i of one list
     * matches index i of the other.
     */
    private List<String> showStrings = new ArrayList<>(1);

    private List<String> values = new ArrayList<>(1);

    /**
     * 后台函数key -> 片段在函数中的序号
     */
    private Map<String, Integer> backStageKeys = new LinkedHashMap<>(1);

    public ExprPanel(String key, ExprPanelType type, boolean clickable) {
        this.key = key;
        this.type = type;
        this.clickable = clickable;
    }

    public void addShowStringAndValue(String showString, String value) {
        showStrings.add(showString);
        values.add(value);
    }

    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        // Putting a key again overwrites its sequence while keeping its original place in the
        // insertion order.
        backStageKeys.put(backStageKey, seq);
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public boolean isClickable() {
        return clickable;
    }

    public List<String> getShowStrings() {
        return showStrings;
    }

    public List<String> getValues() {
        return values;
    }

    public Map<String, Integer> getBackStageKeys() {
        return backStageKeys;
    }

    @Override
    public String toString() {
        return String.join("", showStrings);
    }
}

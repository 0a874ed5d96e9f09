/*
 * Stand-in for the sibling module's member custom property cache (kd.epm.eb.common.cache.propertycache.entity.MemberPropCache).
 * Built from a seed model: a member node's "props": { "<propNumber>": "<valueNumber>" } gives its values; a dimension's
 * optional "properties": [ { "number", "name", "values": [ { "number", "name" } ] } ] gives names (else the numbers).
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

import java.util.HashMap;
import java.util.Map;

public class MemberPropCache {
    private final int version;
    /** "dim|prop|value" to the value. */
    private final Map<String, CustomPropertyValue> values = new HashMap<>();
    /** "dim|prop|member" to the member's value. */
    private final Map<String, CustomPropertyValue> memberValues = new HashMap<>();
    private final Map<String, CustomProperty> props = new HashMap<>();

    public MemberPropCache(JSONObject model, int version) {
        this.version = version;
        JSONArray dims = model.getJSONArray("dimensions");
        for (int i = 0; dims != null && i < dims.size(); i++) {
            JSONObject dim = dims.getJSONObject(i);
            String dimNumber = dim.getString("number");
            JSONArray defs = dim.getJSONArray("properties");
            for (int p = 0; defs != null && p < defs.size(); p++) {
                JSONObject def = defs.getJSONObject(p);
                JSONArray vals = def.getJSONArray("values");
                for (int v = 0; vals != null && v < vals.size(); v++)
                    value(dimNumber, def.getString("number"), def.getString("name"), vals.getJSONObject(v).getString("number"),
                            vals.getJSONObject(v).getString("name"));
            }
            readMembers(dimNumber, dim.getJSONArray("members"));
        }
    }

    private void readMembers(String dimNumber, JSONArray nodes) {
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject memberProps = node.getJSONObject("props");
            if (memberProps != null) {
                for (String prop : memberProps.keySet()) {
                    CustomPropertyValue value = value(dimNumber, prop, null, memberProps.getString(prop), null);
                    memberValues.put(dimNumber + '|' + prop + '|' + node.getString("number"), value);
                }
            }
            readMembers(dimNumber, node.getJSONArray("children"));
        }
    }

    /** The value, registered with the next global order when new. */
    private CustomPropertyValue value(String dim, String prop, String propName, String number, String name) {
        CustomProperty property = props.computeIfAbsent(dim + '|' + prop, k -> new CustomProperty(prop, propName == null ? prop : propName));
        return values.computeIfAbsent(dim + '|' + prop + '|' + number,
                k -> new CustomPropertyValue(property, number, name == null ? number : name, values.size() + 1));
    }

    public int getVersion() {
        return version;
    }

    /** A value of a property by its number, or null. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        return values.get(dimNumber + '|' + propNumber + '|' + valueNumber);
    }

    /** The value a member has for a property, or null. */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNumber, String memberNumber) {
        return memberValues.get(dimNumber + '|' + propNumber + '|' + memberNumber);
    }
}

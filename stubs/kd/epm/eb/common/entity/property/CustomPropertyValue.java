/* Stand-in for the sibling module's member custom property value (kd.epm.eb.common.entity.property.CustomPropertyValue). */
package kd.epm.eb.common.entity.property;

public class CustomPropertyValue {
    private final CustomProperty prop;
    private final String name;
    private final Integer globalOrder;

    public CustomPropertyValue(CustomProperty prop, String number, String name, Integer globalOrder) {
        this.prop = prop;
        this.name = name;
        this.globalOrder = globalOrder;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public String getName() {
        return name;
    }

    /** The value's position (from 1) among all property values of the model. */
    public Integer getGlobalOrder() {
        return globalOrder;
    }
}

/* Stand-in for the sibling module's member custom property definition (kd.epm.eb.common.entity.property): number and name. */
package kd.epm.eb.common.entity.property;

public class CustomProperty {
    private final String name;

    public CustomProperty(String number, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

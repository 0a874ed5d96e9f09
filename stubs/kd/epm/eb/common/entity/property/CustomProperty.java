/* Stand-in for the sibling module's member custom property definition (kd.epm.eb.common.entity.property): number and name. */
package kd.epm.eb.common.entity.property;

public class CustomProperty {
    private final String number;
    private final String name;

    public CustomProperty(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

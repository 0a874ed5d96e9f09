/* Stand-in for the sibling module's model-cache base object (kd.epm.eb.common.cache.impl.BaseCache): id, number and name. */
package kd.epm.eb.common.cache.impl;

public class BaseCache {
    private Long id;
    private String number;
    private String name;

    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return number;
    }
}

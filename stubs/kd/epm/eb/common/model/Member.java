/* Stand-in for the sibling module's request member (kd.epm.eb.common.model.Member): id, number, name, long number, range and ignore flag. */
package kd.epm.eb.common.model;

import kd.epm.eb.common.enums.RangeEnum;

public class Member {
    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int range = RangeEnum.ONLY.getIndex();
    private boolean ignore;
    private Dimension dimension;

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** A member of the request built from a cached member (null gives null). */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cached) {
        if (cached == null)
            return null;
        Member member = new Member(cached.getId(), cached.getNumber(), cached.getName());
        member.longNumber = cached.getLongNumber();
        return member;
    }

    public Member copy() {
        Member copy = new Member(id, number, name);
        copy.longNumber = longNumber;
        copy.range = range;
        copy.ignore = ignore;
        copy.dimension = dimension;
        return copy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getRange() {
        return range;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        return number;
    }
}

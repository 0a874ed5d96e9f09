/* Stand-in for the sibling module's request dimension (kd.epm.eb.common.model.Dimension): number, names and its chosen members. */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;

public class Dimension {
    private final Object id;
    private final String number;
    private final String name;
    private String shortNumber;
    private String fieldMapped;
    private boolean treeModel = true;
    private List<Member> members = new ArrayList<>();

    public Dimension(Object id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** An empty request dimension for a cached dimension. */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension cached) {
        Dimension dimension = new Dimension(cached.getId(), cached.getNumber(), cached.getName());
        dimension.shortNumber = cached.getShortNumber();
        dimension.fieldMapped = cached.getFieldMapped();
        dimension.treeModel = cached.isKeepTree();
        return dimension;
    }

    /** A copy with copies of the members. */
    public Dimension copy() {
        Dimension copy = new Dimension(id, number, name);
        copy.shortNumber = shortNumber;
        copy.fieldMapped = fieldMapped;
        copy.treeModel = treeModel;
        for (Member member : members) {
            Member m = member.copy();
            m.setDimension(copy);
            copy.members.add(m);
        }
        return copy;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public void add(Member member) {
        members.add(member);
    }

    public void remove(List<Member> removed) {
        members.removeAll(removed);
    }

    public void clearMember() {
        members.clear();
    }

    @Override
    public String toString() {
        return number + members;
    }
}

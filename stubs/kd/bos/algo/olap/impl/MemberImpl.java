/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a member of a dimension's member table: its name, parent, children and property values. A
 * member that the table lacks (a name the MDX asks for, a Lead past the table's end) is a missing member: it has no
 * cells. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;

public class MemberImpl implements Member {

    private final String name;
    private final DimensionImpl dimension;
    final boolean missing;
    MemberImpl parent;
    final List<MemberImpl> children = new ArrayList<>();
    final Map<String, Object> properties = new HashMap<>();

    MemberImpl(String name, DimensionImpl dimension, boolean missing) {
        this.name = name;
        this.dimension = dimension;
        this.missing = missing;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    public String getUniqueName() {
        return "[" + dimension.getName() + "].[" + name + "]";
    }

    boolean isLeaf() {
        return children.isEmpty();
    }

    /** Depth in the member table's tree, 0 for a root. */
    int level() {
        return parent == null ? 0 : parent.level() + 1;
    }

    boolean isDescendantOf(MemberImpl ancestor) {
        for (MemberImpl p = parent; p != null; p = p.parent) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** This member if it is a leaf, else its leaf descendants. */
    void addLeaves(List<MemberImpl> leaves) {
        if (isLeaf()) {
            leaves.add(this);
        }
        for (MemberImpl child : children) {
            child.addLeaves(leaves);
        }
    }

    @Override
    public String toString() {
        return getUniqueName();
    }
}

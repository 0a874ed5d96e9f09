/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a member, by name, with its parent's name. */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;

public class MemberImpl implements Member {

    private final String name;
    private final String parentName;
    private final Dimension dimension;

    public MemberImpl(String name, String parentName, Dimension dimension) {
        this.name = name;
        this.parentName = parentName;
        this.dimension = dimension;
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
}

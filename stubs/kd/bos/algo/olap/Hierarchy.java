/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a dimension's single hierarchy. */
package kd.bos.algo.olap;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.olap.collection.IMemberList;

public class Hierarchy {

    private final List<Member> members;

    public Hierarchy(List<Member> members) {
        this.members = members;
    }

    public IMemberList getMembers() {
        return new IMemberList() {
            @Override
            public Iterator<Member> iterator() {
                return members.iterator();
            }
        };
    }
}

/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a dimension's single hierarchy. */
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

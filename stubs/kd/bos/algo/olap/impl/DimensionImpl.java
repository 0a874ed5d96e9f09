/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a dimension over the rows of its member table (name, parent name). */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;

public class DimensionImpl implements Dimension {

    private final String name;
    private final List<Member> members = new ArrayList<>();
    private final Set<String> parents = new HashSet<>();

    /** members: {member name, parent name or null} in table order. */
    public DimensionImpl(String name, List<String[]> members) {
        this.name = name;
        for (String[] member : members) {
            this.members.add(new MemberImpl(member[0], member[1], this));
            if (member[1] != null) {
                parents.add(member[1]);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Hierarchy getDefaultHierarchy() {
        return new Hierarchy(members);
    }

    /** Members by their order in the member table. */
    public Map<Integer, Member> getRealMapOrderToMember() {
        Map<Integer, Member> map = new LinkedHashMap<>();
        for (int i = 0; i < members.size(); i++) {
            map.put(i, members.get(i));
        }
        return map;
    }

    /** Members that are no other member's parent. */
    public Iterator<Member> leafMemberIterator() {
        List<Member> leaves = new ArrayList<>();
        for (Member member : members) {
            if (!parents.contains(member.getName())) {
                leaves.add(member);
            }
        }
        return leaves.iterator();
    }
}

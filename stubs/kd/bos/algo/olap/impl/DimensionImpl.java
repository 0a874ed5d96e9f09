/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a dimension over the rows of its member table (key, name, parent key, properties), in table
 * order; a parent key that the table lacks makes a root. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;

public class DimensionImpl implements Dimension {

    private final String name;
    private final List<Member> members = new ArrayList<>();
    private final Map<Object, MemberImpl> byKey = new LinkedHashMap<>();
    private final Map<String, MemberImpl> byName = new LinkedHashMap<>();

    /** rows: {key, name, parent key or null, property values...} with the property names in propertyNames. */
    public DimensionImpl(String name, List<Object[]> rows, List<String> propertyNames) {
        this.name = name;
        Map<MemberImpl, Object> parentKeys = new LinkedHashMap<>();
        for (Object[] row : rows) {
            if (row[0] == null || byKey.containsKey(row[0])) {
                continue;
            }
            MemberImpl member = add(row[0], String.valueOf(row[1]));
            for (int i = 0; i < propertyNames.size(); i++) {
                member.properties.put(propertyNames.get(i), row[i + 3]);
            }
            parentKeys.put(member, row[2]);
        }
        parentKeys.forEach((member, parentKey) -> {
            MemberImpl parent = parentKey == null ? null : byKey.get(parentKey);
            if (parent != null && parent != member) {
                member.parent = parent;
                parent.children.add(member);
            }
        });
    }

    private MemberImpl add(Object key, String memberName) {
        MemberImpl member = new MemberImpl(memberName, this, false);
        members.add(member);
        byKey.put(key, member);
        byName.putIfAbsent(memberName, member);
        return member;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Hierarchy getDefaultHierarchy() {
        return new Hierarchy(members);
    }

    /** The member of a fact row's key; a key that the member table lacks becomes a root member named by it. */
    public MemberImpl memberOfKey(Object key) {
        MemberImpl member = byKey.get(key);
        return member != null ? member : add(key, String.valueOf(key));
    }

    /** The member of this name, or a missing member. */
    MemberImpl member(String memberName) {
        MemberImpl member = byName.get(memberName);
        return member != null ? member : new MemberImpl(memberName, this, true);
    }

    /** The member n places after (before, when negative) this one among the members of its level, in table order. */
    MemberImpl lead(MemberImpl member, int n) {
        List<MemberImpl> level = new ArrayList<>();
        for (Member m : members) {
            if (((MemberImpl) m).level() == member.level()) {
                level.add((MemberImpl) m);
            }
        }
        int i = level.indexOf(member) + n;
        return member.missing || i < 0 || i >= level.size() ? new MemberImpl(member.getName() + ".Lead(" + n + ")", this, true) : level.get(i);
    }

    /** Members by their order in the member table. */
    public Map<Integer, Member> getRealMapOrderToMember() {
        Map<Integer, Member> map = new LinkedHashMap<>();
        for (int i = 0; i < members.size(); i++) {
            map.put(i, members.get(i));
        }
        return map;
    }

    /** Members that have no child in the member table. */
    public Iterator<Member> leafMemberIterator() {
        List<Member> leaves = new ArrayList<>();
        for (Member member : members) {
            if (((MemberImpl) member).isLeaf()) {
                leaves.add(member);
            }
        }
        return leaves.iterator();
    }
}

/* Stand-in for the sibling module's member tree (kd.epm.eb.common.cache.impl.AbstractTree): members of a dimension or view, in tree order. */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public abstract class AbstractTree extends BaseCache {
    private final Map<String, Member> byNumber = new LinkedHashMap<>();
    private final Map<Long, Member> byId = new HashMap<>();

    protected AbstractTree(Long id, String number, String name) {
        super(id, number, name);
    }

    /** Adds seed nodes ({number, children, ...}) under parent, in pre-order; toMember makes the member of a node. */
    void build(JSONArray nodes, Member parent, Function<JSONObject, Member> toMember) {
        if (nodes == null)
            return;
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            Member member = toMember.apply(node);
            if (member == null)
                continue;
            member.attach(parent);
            byNumber.put(member.getNumber(), member);
            if (member.getId() != null)
                byId.put(member.getId(), member);
            build(node.getJSONArray("children"), member, toMember);
        }
    }

    /** All members in tree order. */
    public List<Member> getAllMembers() {
        return new ArrayList<>(byNumber.values());
    }

    public List<Member> getAllMemberSort() {
        return getAllMembers();
    }

    public Member getMember(String number) {
        return number == null ? null : byNumber.get(number);
    }

    public Member getMember(Long id) {
        return id == null ? null : byId.get(id);
    }

    /** The members of the given numbers that exist here. */
    public List<Member> getMember(Set<String> numbers) {
        List<Member> members = new ArrayList<>();
        for (String number : numbers) {
            Member member = getMember(number);
            if (member != null)
                members.add(member);
        }
        return members;
    }

    /** Ancestors, nearest first. */
    public List<Member> getParents(String number) {
        List<Member> parents = new ArrayList<>();
        Member member = getMember(number);
        for (Member p = member == null ? null : member.getParent(); p != null; p = p.getParent())
            parents.add(p);
        return parents;
    }

    /** Numbers of the leaf descendants of the given members (a leaf gives itself); unknown numbers are skipped. */
    public Set<String> getLeaf(Set<String> numbers) {
        return leaves(numbers, null);
    }

    Set<String> leaves(Collection<String> numbers, Long datasetId) {
        Set<String> leaves = new LinkedHashSet<>();
        for (Member member : getMember(new LinkedHashSet<>(numbers))) {
            for (Member leaf : member.getLeaf()) {
                if (datasetId == null || datasetId.equals(leaf.getDatasetId()))
                    leaves.add(leaf.getNumber());
            }
        }
        return leaves;
    }
}

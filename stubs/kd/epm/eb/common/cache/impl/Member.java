/*
 * Stand-in for the sibling module's cached dimension member (kd.epm.eb.common.cache.impl.Member): a node of a
 * dimension or view tree built from a seed member node; other attributes (datatype, aggType, datasetId, ...) are
 * read from that node.
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.utils.MemberServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class Member extends BaseCache {
    private final JSONObject data;
    private Member parent;
    private String parentNumber;
    final List<Member> children = new ArrayList<>();

    public Member() {
        this(new JSONObject());
    }

    Member(JSONObject data) {
        super(data.getLong("id"), data.getString("number"), data.getString("name"));
        this.data = data;
    }

    JSONObject data() {
        return data;
    }

    /** Links this node under its parent (null for a root). */
    void attach(Member parent) {
        this.parent = parent;
        this.parentNumber = parent == null ? null : parent.getNumber();
        if (parent != null)
            parent.children.add(this);
    }

    Member getParent() {
        return parent;
    }

    public Member cloneNoChild() {
        Member copy = new Member(data);
        copy.setNumber(getNumber());
        copy.parent = parent;
        copy.parentNumber = parentNumber;
        return copy;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** This member and all its descendants, in tree order (the members a delete of this member takes). */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>();
        all.add(this);
        for (Member child : children)
            all.addAll(child.getAllMembers());
        return all;
    }

    /** The leaf descendants; a leaf gives itself. */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>();
        if (isLeaf())
            leaves.add(this);
        for (Member child : children)
            leaves.addAll(child.getLeaf());
        return leaves;
    }

    public int getLevel() {
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    /** Numbers from the root down, joined with '!'. */
    public String getLongNumber() {
        return parent == null ? getNumber() : parent.getLongNumber() + '!' + getNumber();
    }

    public String mdxNumber() {
        return MemberServiceHelper.getMdx(getLongNumber());
    }

    public Long getParentId() {
        return parent == null ? Long.valueOf(0L) : parent.getId();
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(Object parentNumber) {
        this.parentNumber = parentNumber == null ? null : parentNumber.toString();
    }

    /** The node's datasetId (or dataSetId), else the parent's. */
    public Long getDatasetId() {
        Long id = data.containsKey("datasetId") ? data.getLong("datasetId") : data.getLong("dataSetId");
        return id == null && parent != null ? parent.getDatasetId() : id;
    }

    public String getDatatype() {
        return data.getString("datatype");
    }

    public Object getDatestart() {
        return data.get("datestart");
    }

    public String getAggType() {
        return data.getString("aggType");
    }

    /** Takes part in aggregation unless the node says "hasAgg": false. */
    public boolean hasAgg() {
        return !Boolean.FALSE.equals(data.getBoolean("hasAgg"));
    }

    public boolean isAnalyzeMember() {
        return Boolean.TRUE.equals(data.getBoolean("analyzeMember"));
    }

    public int getPartIndex() {
        return data.getIntValue("partIndex");
    }
}

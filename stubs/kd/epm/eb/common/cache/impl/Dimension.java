/*
 * Stand-in for the sibling module's cached dimension (kd.epm.eb.common.cache.impl.Dimension): the seed dimension's
 * member tree, its views and its flags (keepTree, order, weight, aggregate, property; absent: keepTree true, others false).
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dimension extends AbstractTree {
    private final JSONObject data;
    private final Map<Long, View> views = new LinkedHashMap<>();
    private String shortNumber;
    private boolean keepTree;

    public Dimension() {
        this(new JSONObject());
    }

    Dimension(JSONObject data) {
        super(data.getLong("id"), data.getString("number"), data.getString("name"));
        this.data = data;
        this.shortNumber = data.getString("shortNumber");
        this.keepTree = !Boolean.FALSE.equals(data.getBoolean("keepTree"));
        build(data.getJSONArray("members"), null, Member::new);
        JSONArray seedViews = data.getJSONArray("views");
        for (int i = 0; seedViews != null && i < seedViews.size(); i++) {
            View view = new View(seedViews.getJSONObject(i), this);
            views.put(view.getId(), view);
        }
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getFieldMapped() {
        return data.getString("fieldMapped");
    }

    public String getNoneNumber() {
        return data.getString("noneNumber");
    }

    int getSeq() {
        return data.getIntValue("seq");
    }

    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    /** The view's tree when the view exists, else the dimension's. */
    AbstractTree tree(Long viewId) {
        View view = getView(viewId);
        return view == null ? this : view;
    }

    public List<Member> getAllMembers(Long viewId) {
        return tree(viewId).getAllMembers();
    }

    public Member getMember(Long viewId, String number) {
        return tree(viewId).getMember(number);
    }

    public Member getMember(Long viewId, Long memberId) {
        return tree(viewId).getMember(memberId);
    }

    public List<Member> getMember(long viewId, Set<Long> memberIds) {
        List<Member> members = new ArrayList<>();
        AbstractTree tree = tree(viewId);
        for (Long id : memberIds) {
            Member member = tree.getMember(id);
            if (member != null)
                members.add(member);
        }
        return members;
    }

    public List<Member> getMemberByIds(Set<Long> memberIds) {
        return getMember(0L, memberIds);
    }

    /** Leaf numbers under the given members that belong to the dataset (any dataset when null). */
    public Set<String> getLeaf(Set<String> numbers, Long datasetId) {
        return leaves(numbers, datasetId);
    }

    public boolean isKeepTree() {
        return keepTree;
    }

    public void setTreeModel(boolean treeModel) {
        this.keepTree = treeModel;
    }

    public boolean isOrder() {
        return Boolean.TRUE.equals(data.getBoolean("order"));
    }

    public boolean hasWeight() {
        return Boolean.TRUE.equals(data.getBoolean("weight"));
    }

    public boolean hasAggregate() {
        return Boolean.TRUE.equals(data.getBoolean("aggregate"));
    }

    public boolean hasProperty() {
        return Boolean.TRUE.equals(data.getBoolean("property"));
    }
}

/*
 * Mutable query description holding views, requested dimensions keyed by number in first-add
 * order, float rows, float columns and a float column section. addDimension merges members into an
 * already stored dimension by member number instead of replacing it. copy() deep-copies every part
 * into a new KDQuery. The two filtered copy overloads start from that deep copy. One narrows the
 * entity dimension to given organisation numbers; the other replaces the members of dimensions
 * named in a map. Each returns null on empty input, and the organisation one also when no entity
 * member is left.
 */
package kd.epm.eb.olap.impl.query;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDObject;

public class KDQuery extends KDObject implements IKDQuery {

    //数据视图信息
    private Map<String, Long> viewIds = new Hashtable<>();

    @Override
    public Map<String, Long> getViews() {
        // Read-only view over the live map, so a later setViews is visible through it.
        return Collections.unmodifiableMap(viewIds);
    }

    @Override
    public void setViews(Map<String, Long> views) {
        // Null leaves the current views in place, while an empty map clears them.
        if (views == null) return;
        viewIds.clear();
        viewIds.putAll(views);
    }

    // 请求的维度信息
    private Map<String, Dimension> dimensions = new LinkedHashMap<>();

    @Override
    public List<Dimension> getDimension() {
        // The list is new on each call, but the Dimension objects in it are the stored ones, so
        // changing them changes this query.
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public void addDimension(Dimension dimension) {
        if (dimension == null) return;
        // The first dimension with a given number is stored as the object itself; later ones with
        // the same number only contribute members.
        Dimension _dimension = dimensions.get(dimension.getNumber());
        if (_dimension == null) {
            dimensions.put(dimension.getNumber(), dimension);
        } else {
            // The set is built from the stored dimension and grows as members are added, which
            // also drops duplicates inside the incoming dimension. With stored A,B and incoming
            // A,C,C, only one C is added.
            Set<String> numbers = getMemberNums(dimension.getNumber());
            for (Member member : dimension.getMembers()) {
                if (numbers.add(member.getNumber())) {
                    _dimension.add(member);
                }
            }
        }
    }

    @Override
    public void addDimension(List<Dimension> dimensions) {
        if (dimensions == null) return;
        for (Dimension dimension : dimensions) {
            addDimension(dimension);
        }
    }

    // 浮动行
    private List<Dimension[]> rows = new LinkedList<>();

    protected List<Dimension[]> getRows() {
        return rows;
    }

    @Override
    public List<Dimension[]> getFloatRows() {
        // Returns the live list, unlike getFloatCols, which is read-only.
        return rows;
    }

    @Override
    public void addFloatRow(Dimension[] dimension) {
        if (dimension == null) return;
        getRows().add(dimension);
    }

    // 浮动列
    private List<Dimension> cols = new LinkedList<>();

    protected List<Dimension> getCols() {
        return cols;
    }

    @Override
    public List<Dimension> getFloatCols() {
        return Collections.unmodifiableList(cols);
    }

    @Override
    public void addFloatCol(Dimension dimension) {
        // A column without members is dropped here, so copies never carry empty columns either.
        if (dimension == null || dimension.getMembers().isEmpty()) return;
        getCols().add(dimension);
    }

    @Override
    public void addFloatCols(List<Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) return;
        for (Dimension dimension : dimensions) {
            addFloatCol(dimension);
        }
    }

    // 浮动列聚合
    private List<Member[]> floatColSection = null;

    @Override
    public void setFloatColSection(List<Member[]> floatColSection) {
        this.floatColSection = floatColSection;
    }

    @Override
    public List<Member[]> getFloatColSection() {
        return floatColSection;
    }

    /**
     * 清除信息
     */
    @Override
    public void clear() {
        viewIds.clear();
        dimensions.clear();
        getRows().clear();
        getCols().clear();
        floatColSection = null;
    }


    /**
     * 获取指定维度的成员编码
     */
    @Override
    public Set<String> getMemberNums(String dimensionNumber) {
        // An unknown number yields the immutable empty set. addDimension only calls this after
        // finding the dimension, so it always gets a mutable set.
        return getMemberNumber(dimensions.get(dimensionNumber));
    }

    /**
     * @param shortNumber 短编码
     */
    @Override
    public Set<String> getMemberNumsByShort(String shortNumber) {
        Dimension dimension = null;
        // Takes the first dimension whose short number matches; with no match an empty set is
        // returned.
        for (Dimension dim : dimensions.values()) {
            if (dim.getShortNumber().equals(shortNumber)) {
                dimension = dim;
                break;
            }
        }
        return getMemberNumber(dimension);
    }

    private Set<String> getMemberNumber(Dimension dimension) {
        if (dimension == null) return Collections.emptySet();
        Set<String> memberSet = Sets.newHashSetWithExpectedSize(dimension.getMembers().size());
        for (Member member : dimension.getMembers()) {
            memberSet.add(member.getNumber());
        }
        return memberSet;
    }

    @Override
    public IKDQuery copy() {
        Dimension _dimension = null;
        Dimension[] _dimensions = null;
        IKDQuery clone = new KDQuery();
        // The views are copied into a new map so the clone's views do not track this query's map.
        clone.setViews(new HashMap<>(viewIds));
        //维度
        for (Dimension dimension : this.getDimension()) {
            // Each copy passes through addDimension, so the clone keeps the same first-add order.
            clone.addDimension(dimension.copy());
        }
        //浮动行
        for (Dimension[] dimension : this.getRows()) {
            _dimensions = new Dimension[dimension.length];
            for (int i = 0, length = dimension.length; i < length; i++) _dimensions[i] = dimension[i].copy();
            clone.addFloatRow(_dimensions);
        }
        //浮动列
        for (Dimension dimension : this.getCols()) {
            _dimension = dimension.copy();
            clone.addFloatCol(_dimension);
        }
        //浮动列聚合
        if (this.getFloatColSection() != null) {
            List<Member[]> _cloneSection = new ArrayList<>(this.getFloatColSection().size());
            for (Member[] section : this.getFloatColSection()) {
                Member[] _cloneMembers = new Member[section.length];
                for (int i = 0, length = section.length; i < length; i++) {
                    _cloneMembers[i] = section[i].copy();
                    // Each member copy is given its own copy of its dimension instead of the
                    // original dimension.
                    _cloneMembers[i].setDimension(section[i].getDimension().copy());
                }
                _cloneSection.add(_cloneMembers);
            }
            clone.setFloatColSection(_cloneSection);
        }
        return clone;
    }

    @Override
    public IKDQuery copy(Set<String> orgMembers) {
        // An empty or null organisation set returns null rather than an unfiltered copy.
        if (orgMembers == null || orgMembers.isEmpty()) {
            return null;
        }
        IKDQuery clone = copy();
        for (Dimension dimension : clone.getDimension()) {
            // Only the first entity dimension is filtered because of the break below; other
            // dimensions are left as copied.
            if (!SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            // 处理组织行维度数据
            List<Member> removes = new ArrayList<>(dimension.getMembers().size());
            for (Iterator<Member> iterator = dimension.getMembers().iterator(); iterator.hasNext(); ) {
                Member member = iterator.next();
                if (!orgMembers.contains(member.getNumber())) {
                    removes.add(member);
                }
            }
            if (!removes.isEmpty()) {
                dimension.remove(removes);
            }
            // With entity members E1,E2 and orgMembers {E3}, nothing remains and null is returned.
            // A query without an entity dimension comes back as an unfiltered copy.
            if (dimension.getMembers().isEmpty()) {
                return null;
            }
            break;
        }
        return clone;
    }

    @Override
    public IKDQuery copy(Map<String, List<Member>> refMember) {
        if (refMember == null || refMember.isEmpty()) {
            return null;
        }

        List<Member> members = null;

        IKDQuery clone = copy();
        for (Dimension dimension : clone.getDimension()) {
            members = refMember.get(dimension.getNumber());
            // Dimensions absent from the map keep their copied members.
            if (members == null || members.isEmpty()) {
                continue;
            }
            // The listed dimensions get the caller's Member objects themselves, not copies, so the
            // clone shares them with the map.
            dimension.clearMember();
            for (Member member : members) {
                dimension.add(member);
            }
        }
        return clone;
    }

    @Override
    public String toString() {
        // floatColSection is not included in the text.
        return "KDQuery{" +
                "viewIds=" + viewIds +
                ", dimensions=" + dimensions +
                ", rows=" + rows +
                ", cols=" + cols +
                '}';
    }
}

/*
 * Turns a dimension's members into an in-memory algo input of rows holding id, number and parent,
 * plus at most one extra column. The extra column is chosen by checking weight, then aggregate,
 * then property, and buildMeta and of use the same order so each row's width matches the RowMeta.
 * of picks the view, loads its members, applies the optional filter, fills the rows and returns
 * this same instance. Subclasses can change the id and parent values and their types through the
 * four protected hooks, which must be overridden in pairs.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.query.param.AbstractInput;
import kd.epm.eb.olap.impl.utils.OlapUtils;

/**
 * <p>
 *        查询维度信息的input，格式为 id,number,parent
 *        其中id:long ，parent long,根据维度的树形关系可以分出层级层次
 */


public class DimensionMemberInput extends AbstractInput {
    private static final long serialVersionUID = -3127537890433004085L;

    public DimensionMemberInput() {

    }

    /**
     * Starts empty, so createIterator yields no rows until of or setMembers provides a list.
     */
    private List<Object[]> members = new ArrayList<>();

    public void setMembers(List<Object[]> members) {
        this.members = members;
    }

    private RowMeta rowMeta = null;

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        return members.iterator();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void close() {

    }

    protected RowMeta buildMeta(Dimension dimension) {
        List<Field> fields = Lists.newArrayListWithCapacity(10);
        fields.add(new Field("fid", getIdType()));
        fields.add(new Field("fnumber", DataType.StringType));
        fields.add(new Field("fparent", getParentType()));
        // Only the first matching flag adds a column; a dimension with both weight and aggregate
        // gets only fweight.
        if (ParamConfig.hasWeight(dimension)) {
            fields.add(new Field("fweight", DataType.IntegerType));
        } else if (ParamConfig.hasAggregate(dimension)) {
            fields.add(new Field("faggregate", DataType.IntegerType));
        } else if (ParamConfig.hasProperty(dimension)) {
            fields.add(new Field("fbptype", DataType.IntegerType));
        }
        return new RowMeta(fields.toArray(new Field[fields.size()]));
    }

    public Input of(IKDOlapRequest request, IKDCube cube, Dimension dimension, IMemberFilter filter, Map<String, Long> views) {
        setRowMeta(buildMeta(dimension));
        Long viewId = null;
        if (views != null) {
            // A views map, when given, takes precedence over the request's own views, and a
            // dimension missing from the map gives a null viewId.
            viewId = views.get(dimension.getNumber());
        } else {
            viewId = request.getOlapQuery().getViews().get(dimension.getNumber());
        }
        View view = dimension.getView(viewId);
        // When no View object is found for the id, members are read from the dimension itself with
        // the same viewId.
        List<Member> members = view != null ? view.getAllMembers() : dimension.getAllMembers(viewId);
        List<Member> filters = filter != null ? filter.filter(cube, dimension, view, members) : members;
        //将过滤后的成员转换为行数据
        if (filters != null) {
            List<Object[]> allMembers = new ArrayList<>(filters.size());
            // This branch order must stay the same as in buildMeta, or rows would have a different
            // width or column order than the RowMeta.
            if (ParamConfig.hasWeight(dimension)) {
                for (Member member : filters) {
                    allMembers.add(new Object[]{getId(member),
                            member.getNumber(),
                            getParent(member),
                            OlapUtils.getWeight(member)});
                }
            } else if (ParamConfig.hasAggregate(dimension)) {
                for (Member member : filters) {
                    allMembers.add(new Object[]{getId(member),
                            member.getNumber(),
                            getParent(member),
                            OlapUtils.getAggregate(member)});
                }
            } else if (ParamConfig.hasProperty(dimension)) {
                for (Member member : filters) {
                    allMembers.add(new Object[]{getId(member),
                            member.getNumber(),
                            getParent(member),
                            OlapUtils.getType(member)});
                }
            } else {
                for (Member member : filters) {
                    allMembers.add(new Object[]{getId(member),
                            member.getNumber(),
                            getParent(member)});
                }
            }
            setMembers(allMembers);
        }
        return this;
    }

    /**
     * getId and getIdType describe the same column, so an override of one needs a matching
     * override of the other; getParent and getParentType work the same way.
     */
    protected Object getId(Member member) {
        return member.getId();
    }

    protected DataType getIdType() {
        return DataType.LongType;
    }

    protected Object getParent(Member member) {
        return member.getParentId();
    }

    protected DataType getParentType() {
        return DataType.LongType;
    }
}

/*
 * Converts member attributes into integer codes for aggregation weight, aggregation flag and data
 * type. It also adds stale cells, cleared to null, to a result before it is saved, and quotes
 * dimension short numbers.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDQueryView;

public class OlapUtils {

    private static final Integer NEG_ONE  = -1;
    private static final Integer ZERO  = 0;
    private static final Integer ONE  = 1;
    public static Integer getWeight(Member member){
        //权重，1（增加），-1（配减），0(不聚合)
        Integer weight = ONE;
        // A null member or an empty aggregation type falls back to weight 1; type "2" gives -1,
        // "5" gives 0, and any other code keeps 1.
        if(member == null || StringUtils.isEmpty(member.getAggType())){
            return weight;
        }
        switch (member.getAggType()){
            case "2":   //扣除
                weight = NEG_ONE;
                break;
            case "5":   //不合计
                weight = ZERO;
                break;
        }
        return weight;

    }


    /**
     * The flag is inverted: a null member, or one whose hasAgg is true, gives 0; any other member
     * gives 1.
     */
    public static Integer getAggregate(Member member){
        if(member == null){
            return ZERO;
        }
        return member.hasAgg() ? ZERO : ONE;
    }

    public static Integer getType(Member member){
        if(member == null || StringUtils.isEmpty(member.getDatatype())){
            return ZERO;
        }
        Integer type = ZERO;
        // A non-numeric data type such as "x" is swallowed and reported as 0, the same as a
        // missing type.
        try {
            type = Integer.valueOf(member.getDatatype());
        }catch (Exception e){
            //ignore
        }
        return type;
    }


    // 比较数据：计算结果中不存在的旧单元格置空后加入待保存数据
    public static void compareValue(IOlapData olapData, IKDQueryView view, LogStats stats){
        if(olapData == null || view == null || view.getCells().isEmpty()){
            return;
        }
        // New cells are indexed by their member-number key so each old view cell can be matched
        // with a single lookup.
        Map<MembersKey, IKDCell> cells = Maps.newHashMapWithExpectedSize(olapData.getCells().size());
        for(IKDCell cell : olapData.getCells()){
            cells.put(MembersKey.of(cell.getMeta().getNumber()), cell);
        }
        StringBuilder delData = new StringBuilder();
        List<IKDCell> deletes = Lists.newArrayListWithCapacity(view.getCells().size());
        for(IKDCell oldCell : view.getCells()){
            // An old cell with no counterpart gets a null value and is appended to olapData. For
            // example, old cells A and B with new data only for A add B with a null value. stats
            // must be non-null whenever a cell is added.
            if(!cells.containsKey(MembersKey.of(oldCell.getMeta().getNumber()))){
                oldCell.setValue(null);//删除
                deletes.add(oldCell);
                delData.append(Arrays.toString(oldCell.getMeta().getNumber())).append("\r\n");
            }
        }
        if(!deletes.isEmpty()){
            stats.addInfo("delete-calc-null-value.");
            stats.addInfo(delData.toString());

            olapData.getCells().addAll(deletes);
        }
    }

    /**
     * 维度shortNum加反引号，例：`001`
    */
    public static String handlerDimShortNum(String dimShortNum){
        // For example, "001" becomes "`001`".
        return "`" + dimShortNum + "`";
    }


}

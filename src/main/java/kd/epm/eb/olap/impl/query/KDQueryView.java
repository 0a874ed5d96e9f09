/*
 * Result container for a cube query that holds plain cells in a list and float results grouped by
 * float key, then by float index. mergeFloat folds each KDFloatData into floatMap. It either
 * places the data's value list at its float index or, when that slot already holds results,
 * appends only values whose member combination is new. For combinations already present, it
 * carries over a true numeric flag.
 */
package kd.epm.eb.olap.impl.query;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.query.floatData.KDFloatData;

import org.jetbrains.annotations.NotNull;

public class KDQueryView implements IKDQueryView, Serializable {

    private static final long serialVersionUID = -1227836818189594956L;

    public KDQueryView(@NotNull IKDCube cube){
        this.cube = cube;
    }

    // 立方体信息
    private IKDCube cube = null;

    @Override
    public IKDCube getCube() {
        return cube;
    }

    // 非浮动类型数据
    private List<IKDCell> cells = new LinkedList<>();

    @Override
    public List<IKDCell> getCells() {
        // Returns the live list, so callers can add cells without addCell's null check.
        return cells;
    }

    @Override
    public void addCell(IKDCell cell) {
        if (cell != null) cells.add(cell);
    }

    @Override
    public void addCells(List<IKDCell> cells) {
        if (cells != null && !cells.isEmpty()) this.cells.addAll(cells);
    }

    // 浮动类型
    private Map<String, List<List<FloatValue>>> floatMap = Maps.newHashMapWithExpectedSize(8);

    @Override
    public Map<String, List<List<FloatValue>>> getFloat() {
        return floatMap;
    }

    @Override
    public void mergeFloat(KDFloatData floatData) {
        if (floatData == null) return;
        // ArrayList.add(index, list) needs index <= size. On an empty list only float index 0 can
        // be placed; index 1 throws IndexOutOfBoundsException.
        if (floatMap.isEmpty()) {
            List<List<FloatValue>> data = new ArrayList<>();
            data.add(floatData.getFloatIndex(), floatData.getFloatData());
            floatMap.put(floatData.getKey(), data);
        } else {
            List<List<FloatValue>> data = floatMap.computeIfAbsent(floatData.getKey(), k -> new ArrayList<>());
            // A slot exists only when the list is longer than the index. Otherwise the add below
            // inserts at that index, which works only when the index equals the current size, so
            // for each key the indexes must arrive in order 0, 1, 2.
            List<FloatValue> _floatValues = data.size() > floatData.getFloatIndex() ? data.get(floatData.getFloatIndex()) : null;
            if (_floatValues == null) {
                data.add(floatData.getFloatIndex(), floatData.getFloatData());
            } else {
                // 按浮动成员合并同一浮动索引下的结果
                FloatValue _value = null;
                // Existing values are keyed by their float member combination, so equal
                // combinations from separate tasks collapse into one entry.
                Map<MembersKey, FloatValue> keys = Maps.newHashMapWithExpectedSize(_floatValues.size() + floatData.getFloatData().size());
                for (FloatValue value : _floatValues) keys.put(MembersKey.of(value.getFloatValue()), value);
                for (FloatValue value : floatData.getFloatData()) {
                    _value = keys.get(MembersKey.of(value.getFloatValue()));
                    if (_value == null) {
                        _floatValues.add(value);
                    } else {
                        // The flag is only raised, never cleared. The incoming duplicate is
                        // otherwise discarded in favour of the stored value.
                        if (value.isHasNumeric()) _value.setHasNumeric(value.isHasNumeric());
                    }
                }
            }
        }
    }

}

/*
 * Single-method contract for writing a list of cells to a named fact table.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 更新数据接口
 */
public interface ICubeData {
    
    int[] execute(String factTable, List<IKDCell> cells);

}

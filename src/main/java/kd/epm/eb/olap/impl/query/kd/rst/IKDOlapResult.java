/*
 * Turns an MDX query result into a list of cube cells.
 */
package kd.epm.eb.olap.impl.query.kd.rst;

import java.util.List;

import kd.bos.algo.olap.MdxResult;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * mdx查询结果处理接口
 */
public interface IKDOlapResult {
    List<IKDCell> transRst(MdxResult rst);
}

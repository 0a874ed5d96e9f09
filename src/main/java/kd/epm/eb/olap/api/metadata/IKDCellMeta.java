package kd.epm.eb.olap.api.metadata;

/**
 * 单元格元数据
 */
public interface IKDCellMeta {

	/**
	 * 各维度的成员编码
	 */
	String[] getNumber();
}

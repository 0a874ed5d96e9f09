/*
 * Holds the member numbers that fix a cell's position, one per dimension; getNumber returns the
 * stored array itself, so changes made through it are seen by every holder.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Arrays;

import kd.epm.eb.olap.api.metadata.IKDCellMeta;

/**
 * @Description 单元格元数据
 */
public class KDCellMeta implements IKDCellMeta {

	/**
	 * 维度成员
	 */
	private final String[] memberNums;

	@Override
	public String[] getNumber() {
		return memberNums;
	}

	public static IKDCellMeta of(String[] memberNums) {
		return new KDCellMeta(memberNums);
	}

	/**
	 * 初始化元数据
	 *
	 * @param memberNums
	 *            维度成员
	 */
	public KDCellMeta(String[] memberNums) {
		this.memberNums = memberNums;
	}

	@Override
	public String toString() {
		return Arrays.toString(memberNums);
	}

}

package kd.epm.eb.olap.api.base;

/**
 * 值类型：-1 空，0 数值，1 文本，2 日期
 */
public interface IKDValueType extends IKDBaseObject {

	int getType();
}

/*
 * Holds one typed cell value (decimal, string or date) together with its type tag, clearing,
 * comparison and copying.
 */
package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 单元格的值：数值、文本或日期
 */
public interface IKDValue extends IKDBaseObject {

	IKDValueType getValueType();

	void setValueType(IKDValueType valueType);

	boolean isString();

	void setString(String value);

	String getString();

	boolean isDecimal();

	void setDecimal(BigDecimal value);

	BigDecimal getDecimal();

	boolean isDate();

	void setDate(Date value);

	Date getDate();

	Object getValue();

	/**
	 * 空值：没有数值、文本或日期
	 */
	default boolean isEmpty() {
		// Empty means getValue returned null, regardless of the type tag.
		return getValue() == null;
	}

	void clear();

	boolean compareTo(IKDValue value);

	IKDValue copy();
}

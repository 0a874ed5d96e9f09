/*
 * A tagged value holding a decimal, string or date, with a KDValueType that marks which one is
 * set. Passing null to any setter clears the value back to the NULL type. Decimals are rounded
 * half-up to at most 10 decimal places when stored. Static valueOf factories convert plain Java
 * objects. compareTo tests equality by type and content, and copy, getValue and toString each
 * dispatch on the current type.
 */
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.base.IKDValueType;

public class KDValue implements IKDValue {

	
	private static final long serialVersionUID = 4876066053740792702L;
	
	private static final int DATA_SCALE = 10;
	
	public static final IKDValue NULL_VALUE = new KDValue();
	public static final IKDValue TRUE = new KDValue(BgConstant.TRUE_STR);
	public static final IKDValue FALSE = new KDValue(BgConstant.FALSE_STR);
	
	public KDValue() {
        this.valueType = KDValueType.NULL;
	}
	public KDValue(String value) {
		setString(value);
	}
	public KDValue(BigDecimal value) {
		setDecimal(value);
	}
	public KDValue(Date value) {
		setDate(value);
	}
	
	/**
	 * Field initializers such as this one run before any constructor body, so a setter called from
	 * a constructor is not undone by this null.
	 */
	private IKDValueType valueType = null;
	
	@Override
	public IKDValueType getValueType() {
		// Lazily creates a KDValueType with type -1 when the type was set to null, and none of the
		// is-methods matches that type.
		if(this.valueType==null) {
			this.valueType = new KDValueType();
		}
		return this.valueType;
	}
	
	@Override
	public void setValueType(IKDValueType valueType) {
		this.valueType = valueType;
	}
	
	private String value_str = null;
	
	@Override
	public boolean isString() {
		return 1 == getValueType().getType();
	}
	
	@Override
	public final void setString(String value) {
		setValueType(KDValueType.STRING);
		this.value_str = value;
		// A null string clears all fields, which leaves the NULL type instead of STRING.
		if(this.value_str==null) {
			this.clear();
		}
	}

	public static IKDValue valueOf(String value) {
		return value != null ? new KDValue(value) : null;
	}
	
	@Override
	public String getString() {
		return this.value_str;
	}
	
	private BigDecimal value_decimal = null;
	
	@Override
	public boolean isDecimal() {
		return 0 == getValueType().getType();
	}
	
	@Override
	public final void setDecimal(BigDecimal value) {
		setValueType(KDValueType.DECIMAL);
		this.value_decimal = value;
		if(this.value_decimal != null) {
			// Only reduces the scale. For example, 1.23456789012 (scale 11) becomes 1.2345678901,
			// while 1.5 keeps scale 1.
			if(this.value_decimal.scale() > DATA_SCALE){
				this.value_decimal = this.value_decimal.setScale(DATA_SCALE, BigDecimal.ROUND_HALF_UP);
			}
		}else {
			this.clear();
		}
	}

	public static IKDValue valueOf(BigDecimal value) {
		// Unlike the String and Date overloads, a null decimal returns the shared NULL_VALUE
		// instead of null.
		return value != null ? new KDValue(value) : NULL_VALUE;
	}
	
	@Override
	public BigDecimal getDecimal() {
		return this.value_decimal;
	}
	
	private Date value_date = null;
	
	@Override
	public boolean isDate() {
		return 2 == getValueType().getType();
	}
	
	@Override
	public final void setDate(Date value) {
		setValueType(KDValueType.DATE);
		this.value_date = value;
		if(this.value_date==null) {
			this.clear();
		}
	}

	public static IKDValue valueOf(Date value) {
		return value != null ? new KDValue(value) : null;
	}
	
	@Override
	public Date getDate() {
		return this.value_date;
	}
	
	
	public static IKDValue valueOf(Object value) {
		
		if(value == null) {
			return null;
		}
		
		if(value instanceof  BigDecimal) {
			return valueOf((BigDecimal) value);
		}else if(value instanceof  String) {
			return valueOf((String) value);
		}else if(value instanceof  Date) {
			return valueOf((Date) value);
		}else if(value instanceof Number) {
			// Other Number types, such as Integer or Double, go through ConvertUtils.toDecimal and
			// then the decimal path. Any other object type returns null.
			return valueOf(ConvertUtils.toDecimal(value));
		}else {
			return null;
		}
	}

	
	@Override
	public void clear() {
		this.valueType = KDValueType.NULL;
		this.value_date = null;
		this.value_decimal = null;
		this.value_str = null;
	}

	@Override
	public boolean compareTo(IKDValue value) {
		
		if(this == value) {//同一个对象，肯定相等
			return true;
		}
		// this isEmpty 且 value 为 null 或者 value.isEmpty() ，返回true
		if(this.isEmpty()) {
			if(value == null || value.isEmpty()) {
				return true;
			}
		}
		if(value == null) {
			return false;
		}
		// Values of different types are never equal, so 1 and "1" do not match. The result is an
		// equality test, not an ordering.
		boolean re = false;
		int valueType = this.getValueType().getType();
		if(valueType == value.getValueType().getType()) {
			switch (valueType) {
				case 0:
					re = this.getDecimal().compareTo(value.getDecimal()) == 0 ? true : false;
					break;
				case 1:
					re = this.getString().equals(value.getString());
					break;
				case 2:
					re = this.getDate().compareTo(value.getDate()) == 0 ? true : false;
					break;
				default:
					break;
			}
		}
		return re;
	}
	

	@Override
    public String toString() {
        // Decimals print through toPlainString, so 1E+3 prints as 1000. Dates convert to a string
        // through DataType, and a NULL value returns null.
        if (this.isString()) {
            return this.getString();
        }
        if (this.isDecimal()) {
            return this.getDecimal().toPlainString();
        }
        if (this.isDate()) {
            return (String)DataType.convertValue(DataType.StringType, this.getDate());
        }
        return this.getString();
    }


	@Override
	public IKDValue copy() {
		
		// A new KDValue starts as NULL, so copying a NULL value gives a NULL clone. A date clone
		// shares the same Date object.
		IKDValue clone = new KDValue();
		
		if(isDecimal()) {
			clone.setDecimal(this.getDecimal());
		}else if(isString()) {
			clone.setString(this.getString());
		}else if(isDate()) {
			clone.setDate(this.getDate());
		}
		return clone;
	}
	
	
	@Override
	public Object getValue() {
		if(isDecimal()) {
			return this.getDecimal();
		}else if(isString()) {
			return this.getString();
		}else if(isDate()) {
			return this.getDate();
		}
		
		// Returned for the NULL type and for any unrecognized type code.
		return null;
	}

}

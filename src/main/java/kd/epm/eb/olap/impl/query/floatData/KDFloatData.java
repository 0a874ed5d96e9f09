/*
 * Carries one float area's data from a task back to the caller, tagged with its query key and its
 * index within that query's areas; DataFloat passes results of this type to the view's mergeFloat.
 */
package kd.epm.eb.olap.impl.query.floatData;

import java.io.Serializable;
import java.util.List;

/**
 * 	浮动节点原始数据的封装
 *此类主要供不同线程返回的浮动节点数据使用。
 */
public class KDFloatData implements Serializable {
	private static final long serialVersionUID = -3463693659256986102L;

	/**
	 * 构造
	 */
	public KDFloatData(String floatKey, int floatIndex, List<FloatValue> floatData) {
		super();
		this.key = floatKey;
		this.floatIndex = floatIndex;
		// The list is stored by reference, and floatIndex has no setter, so it is fixed once the
		// object is built.
		this.floatData = floatData;
	}

	/**
	 *此浮动数据的key
	 */
	private String key = null;

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取此浮动数据的key
	 */
	public String getKey(){
		return key;
	}

	/**
	 * 此浮动数据在其区域中的索引
	 */
	private int floatIndex = 0;

	/**
	 * 获取此浮动数据在其区域中的索引
	 */
	public int getFloatIndex(){ return floatIndex; }

	/**
	 * 此浮动的数据
	 */
	private List<FloatValue> floatData = null;

	/**
	 * 获取此浮动数据
	 */
	public List<FloatValue> getFloatData(){ return floatData; }

    /**
     * 设置此浮动数据
     */
    public void setFloatData(List<FloatValue> floatData) {
        this.floatData = floatData;
    }
}

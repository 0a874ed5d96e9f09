package kd.epm.eb.olap.api.base;

import java.io.Serializable;

/**
 * 多维对象的基础接口
 */
public interface IKDBaseObject extends Serializable {

}

package kd.epm.eb.olap.api.base;

/**
 * 业务数据
 */
public interface IKDBizData extends IKDBaseObject {

}

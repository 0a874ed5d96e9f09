package kd.epm.eb.olap.api.query;

/**
 *	执行
 */
public interface IKDExecute extends IKDQuery {
	
}

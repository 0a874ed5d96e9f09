/*
 * Holds a parameter map and a kd.bos.algo olap Connection, keeping the references passed in and
 * returning them unchanged from its getters.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Connection;

/**
 * 算法计算连接：保存连接参数（cubeInput及各维度成员input）和olap连接
 */
public class AlgoConnection {

	private Map<String, Object> params;

	private Connection connection;

	public AlgoConnection(String xml, Map<String, Object> params, Map<String, Set<String>> memberMap,
			Connection connection) {
		this.params = params;
		this.connection = connection;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Connection getConnection() {
		return connection;
	}
}

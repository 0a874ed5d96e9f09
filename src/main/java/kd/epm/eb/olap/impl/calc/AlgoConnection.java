package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Connection;

/**
 * 算法计算连接：保存schema描述、连接参数（cubeInput及各维度成员input）、连接中的维度成员和olap连接
 */
public class AlgoConnection {

	private String xml;

	private Map<String, Object> params;

	private Map<String, Set<String>> memberMap;

	private Connection connection;

	public AlgoConnection(String xml, Map<String, Object> params, Map<String, Set<String>> memberMap,
			Connection connection) {
		this.xml = xml;
		this.params = params;
		this.memberMap = memberMap;
		this.connection = connection;
	}

	public String getXml() {
		return xml;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 连接中各维度的成员编码
	 */
	public Map<String, Set<String>> getMemberMap() {
		return memberMap;
	}

	public Connection getConnection() {
		return connection;
	}
}

/*
 * Carries one olap call to a cube. It names the server and holds the cube id, the save data, query
 * or drill query, extra properties and the result view, and it can report the members it touches.
 * from builds IOlapData out of a query and cells. Both copy variants return a request copy, and
 * one of them limits organisation members to a given set.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.api.base.IKDObject;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;

/**
 * 多维服务请求
 */
public interface IKDOlapRequest extends IKDObject {

	/**
	 * 服务名
	 */
	String getOlapServerName();

	void setCubeId(Long cubeId);

	Long getCubeId();

	void setOlapData(IOlapData olapData);

	IOlapData getOlapData();

	/**
	 * 根据查询和单元格创建数据
	 */
	IOlapData from(IOlapQuery query, List<IKDCell> cells);

	void setOlapQuery(IOlapQuery olapQuery);

	IOlapQuery getOlapQuery();

	void setDrillQuery(IDrillQuery drillQuery);

	IDrillQuery getDrillQuery();

	IKDProperties getProperties();

	/**
	 * 查询涉及的成员：维度编码 -> 成员编码
	 */
	Map<String, Set<String>> getRefMember();

	Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean hasScope);

	void setView(IKDQueryView view);

	IKDQueryView getView();

	IKDOlapRequest copy();

	/**
	 * 复制，组织成员限制在参数范围内
	 */
	IKDOlapRequest copy(Set<String> orgMembers);
}

/*
 * Filters the members of one dimension and view for a cube query, after receiving the query
 * parameter and OLAP request through setters.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public interface IMemberFilter {
	
	void setQueryParameter(QueryParameter queryParam);
	void setOlapRequest(IKDOlapRequest olapRequest);
	
	List<Member> filter(IKDCube queryCube, Dimension dim, View view, List<Member> members);

}

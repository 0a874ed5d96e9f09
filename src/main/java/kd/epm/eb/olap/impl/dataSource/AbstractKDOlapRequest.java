/*
 * Carries one OLAP request: an id fixed at construction, a cube id, the query, an optional drill
 * query, the data structure built from them and a property bag. The service name is shared by
 * every request and read once from the OLAP_SERVER_NAME system property. from() fills the lazily
 * created data object from a query and its cells. Both copy methods build a new KDOlapRequest that
 * keeps the same id and holds copies of each part.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;
import kd.epm.eb.olap.impl.metadata.OlapData;

/**
 * OLAP服务请求
 */
public abstract class AbstractKDOlapRequest implements IKDOlapRequest, Serializable {

    private static final long serialVersionUID = -3016137205674697733L;

    /**
     * Set by the static block further down when the class loads. That block comes after this
     * initializer in the text, so it runs later and the property value is what remains.
     */
    private static String olapServerName = null;

    /**
     * 服务名
     */
    @Override
    public String getOlapServerName() {
        return olapServerName;
    }


    public AbstractKDOlapRequest() {
        // The id field initializer runs before this constructor body, so the generated id is not
        // overwritten; setId can still replace it later.
        this.id = createId();
    }

    private String id = null;

    /**
     * 请求ID
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

    private Long cubeId = null;

    /**
     * 体系
     */
    @Override
    public void setCubeId(Long cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public Long getCubeId() {
        return this.cubeId;
    }

    private IOlapData olapData = null;

    /**
     * 数据
     */
    @Override
    public void setOlapData(IOlapData olapData) {
        this.olapData = olapData;
    }

    @Override
    public IOlapData getOlapData() {
        // Created on first access, so callers never get null here and from() always has an object
        // to write into.
        if (this.olapData == null) {
            this.olapData = new OlapData();
        }
        return this.olapData;
    }

    /**
     * 根据请求参数，创建数据结构
     */
    @Override
    public IOlapData from(IOlapQuery query, List<IKDCell> cells) {
        if (query == null) {
            throw new NullPointerException("olapQuery is null.");
        }

        // Writes into the request's own data object rather than a new one, so the returned value
        // is the same instance getOlapData returns afterwards; any earlier cell list is replaced.
        IOlapData olapData = getOlapData();
        olapData.setBusModelId(query.getBusModelId());
        olapData.setDatasetId(query.getDatasetId());
        olapData.setUseDimension(query.getUseDimension());
        olapData.setDimensionMap(query.getDimensionMap());
        olapData.setCells(cells);

        return olapData;
    }


    private IOlapQuery olapQuery = null;

    @Override
    public void setOlapQuery(IOlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    @Override
    public IOlapQuery getOlapQuery() {
        return this.olapQuery;
    }


    private IDrillQuery drillQuery = null;

    @Override
    public void setDrillQuery(IDrillQuery drillQuery) {
        this.drillQuery = drillQuery;
    }

    @Override
    public IDrillQuery getDrillQuery() {
        return this.drillQuery;
    }


    private IKDProperties properties = new KDProperties();

    @Override
    public IKDProperties getProperties() {
        return this.properties;
    }

    static {
        // Falls back to the KDOlapServer class name when the system property is not set.
        olapServerName = System.getProperty("OLAP_SERVER_NAME", KDOlapServer.class.getName());
    }

    @Override
    public IKDOlapRequest copy(Set<String> orgMembers) {
        // A null or empty member set yields null rather than a copy. Otherwise the members are
        // passed to the query copy, and every other part is copied as in copy().
        if (orgMembers == null || orgMembers.isEmpty()) {
            return null;
        }
        // Always builds a KDOlapRequest, whatever the runtime subclass of this request is.
        IKDOlapRequest clone = new KDOlapRequest();

        clone.setId(this.getId());

        clone.setCubeId(this.getCubeId());

        clone.getProperties().copyProperty(this.getProperties());

        // getOlapData creates an empty data object when none is set, so the clone always receives
        // a data copy.
        IOlapData olapData = this.getOlapData();
        if (olapData != null) {
            clone.setOlapData(olapData.copy());
        }

        IOlapQuery olapQuery = this.getOlapQuery();
        if (olapQuery != null) {
            clone.setOlapQuery(olapQuery.copy(orgMembers));
        }
        IDrillQuery drillQuery = this.getDrillQuery();
        if (drillQuery != null) {
            clone.setDrillQuery(drillQuery.copy());
        }
        return clone;
    }

    @Override
    public IKDOlapRequest copy() {
        IKDOlapRequest clone = new KDOlapRequest();

        clone.setId(this.getId());

        clone.setCubeId(this.getCubeId());

        clone.getProperties().copyProperty(this.getProperties());

        IOlapData olapData = this.getOlapData();
        if (olapData != null) {
            clone.setOlapData(olapData.copy());
        }

        IOlapQuery olapQuery = this.getOlapQuery();
        if (olapQuery != null) {
            clone.setOlapQuery(olapQuery.copy());
        }

        IDrillQuery drillQuery = this.getDrillQuery();
        if (drillQuery != null) {
            clone.setDrillQuery(drillQuery.copy());
        }

        return clone;
    }

}

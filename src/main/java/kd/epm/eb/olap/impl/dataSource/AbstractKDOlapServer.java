/*
 * Base for an OLAP service with a run/stop state, a lazily built cube manager and a property bag.
 * initialize puts the state into running. getSession checks that state unless told not to,
 * validates the cube id and loads the cube through the cube manager. The subclass then creates the
 * session, and the putSessionProp hook adjusts it. close stops the state and drops the cube
 * manager and the properties.
 */
package kd.epm.eb.olap.impl.dataSource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.dataSource.IKDState;
import kd.epm.eb.olap.api.enums.KDStateEnum;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * 多维服务接口为不同的多维服务提供了独立的访问点
 */
public abstract class AbstractKDOlapServer implements IKDOlapServer {

    private transient String userName = null;

    @Override
    public String getUserName() {
        return this.userName;
    }

    private transient String password = null;

    @Override
    public String getPassword() {
        return this.password;
    }

    private IKDProperties properties = new KDProperties();

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    @Override
    public void initialize() {
        // 设置为运行状态
        getState().run();
    }

    @Override
    public String getServerName() {
        // Uses the runtime class name, so each subclass is named, and keyed by a server manager,
        // by its own class.
        return this.getClass().getName();
    }

    private IKDState state = new KDState();

    @Override
    public IKDState getState() {
        return this.state;
    }

    private IKDCubeManager cubeManager = null;

    @Override
    public IKDCubeManager getCubeManager() {
        // Built on first use, and rebuilt after close sets the field back to null.
        if (this.cubeManager == null) {
            this.cubeManager = createCubeManager();
        }
        return this.cubeManager;
    }

    /**
     * 创建多维体系管理
     */
    @Override
    public IKDCubeManager createCubeManager() {
        return new KDCubeManager(this);
    }

    @Override
    public IKDOlapSession getSession(Long cubeId) {
        // The one-argument form always checks the service state.
        return getSession(cubeId, true);
    }

    @Override
    public IKDOlapSession getSession(Long cubeId, boolean hasCheck) {
        if (hasCheck) {
            //服务状态检测
            checkState();
        }
        //体系ID验证
        if (cubeId == null || cubeId == 0) {
            // Both null and 0 are rejected. For example, getSession(0L) fails here before any cube
            // lookup.
            throw new KDBizException(ResManager.loadKDString("多维服务错误，体系id不能为空或者为零。", "AbstractKDOlapServer_0", "epm-eb-olap", new Object[0]));
        }
        //取体系元数据定义
        IKDCube cube = this.getCubeManager().getCube(cubeId);
        //创建会话
        IKDOlapSession session = createSession(cube);
        // Called after createSession, so subclasses can set properties on the finished session;
        // the base version does nothing.
        putSessionProp(session);
        return session;
    }

    /**
     * 创建会话
     */
    protected abstract IKDOlapSession createSession(IKDCube cube);

    /**
     * 检测服务状态
     */
    protected void checkState() {
        // 停止
        if (getState().getState().getState() == KDStateEnum.STOP.getState()) {
            // A stopped service rejects new sessions with error code EB040001 and a service in
            // CHECK uses EB040002; every other state passes.
            throw new KDBizException(new ErrorCode("EB040001", ResManager.loadKDString("多维服务停止，请稍后再试。", "AbstractKDOlapServer_1", "epm-eb-olap", new Object[0])), new Object[0]);
        }
        // 验证
        if (getState().getState().getState() == KDStateEnum.CHECK.getState()) {
            throw new KDBizException(new ErrorCode("EB040002", ResManager.loadKDString("多维服务正在维护体系、维度及维度成员基础数据，请稍后再试。", "AbstractKDOlapServer_2", "epm-eb-olap", new Object[0])), new Object[0]);
        }
    }

    /**
     * 设置会话属性，默认不处理
     */
    protected void putSessionProp(IKDOlapSession session) {
    }

    @Override
    public void close() {
        // Stopping first means that later checked getSession calls fail with the stop error.
        getState().stop();
        this.userName = null;
        this.password = null;
        this.cubeManager = null;
        getProperties().clear();
    }
}

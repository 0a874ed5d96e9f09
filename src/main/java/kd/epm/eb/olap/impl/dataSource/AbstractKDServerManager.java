/*
 * Keeps OLAP services in a map keyed by server name and registers them by class name. initialize
 * assigns an id and then runs the subclass's parameter setup. registerServer loads the class by
 * reflection and creates it with its no-argument constructor. The subclass then passes manager
 * properties to it, and the server is initialized before it is added to the map.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDServerManager;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * 多维服务提供者管理的客户端可以获取多维服务提供者
 */
public abstract class AbstractKDServerManager implements IKDServerManager {

    private final static Log log = LogFactory.getLog(AbstractKDServerManager.class.getName());

    private String id = null;

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

    protected AbstractKDServerManager() {
    }

    private Map<String, IKDOlapServer> services = new HashMap<>();

    /**
     * 取服务
     */
    protected Map<String, IKDOlapServer> getServices() {
        // Callers get a read-only view; changes go through addOlapServer and removeServer.
        return Collections.unmodifiableMap(this.services);
    }

    /**
     * 添加多维服务
     */
    protected void addOlapServer(IKDOlapServer server) {
        if (server != null) {
            // A second server with the same name replaces the first, and a null server is ignored.
            this.services.put(server.getServerName(), server);
        }
    }

    /**
     * 移除多维服务
     */
    protected IKDOlapServer removeServer(String serverName) {
        if (serverName != null) {
            // Returns the removed server, or null when the name is null or not registered.
            return this.services.remove(serverName);
        }
        return null;
    }


    private IKDProperties properties = new KDProperties();

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    @Override
    public void initialize() {
        setId(createId());
        // The id is assigned before the subclass setup runs.
        initManagerParam();
    }

    /**
     * 初始化服务管理参数
     */
    protected abstract void initManagerParam();

    /**
     * 按类名注册多维服务提供者
     */
    @Override
    public void registerServer(final String serverClass) {
        if (serverClass == null) {
            return;
        }

        Class<? extends IKDOlapServer> serverType = null;

        try {
            serverType = (Class<? extends IKDOlapServer>) Class.forName(serverClass);
            // Class.forName never returns null, so the isAssignableFrom test is what rejects a
            // class that does not implement IKDOlapServer. That exception is not one of the types
            // listed in the catch below, so it passes straight out.
            if (serverType == null || !IKDOlapServer.class.isAssignableFrom(serverType)) {
                throw new KDBizException("server register error :" + serverClass);
            }
            IKDOlapServer server = serverType.getDeclaredConstructor().newInstance();

            // Properties go in before initialize, and the server is added only after initialize
            // returns, so a server whose initialize throws is never registered.
            if (server != null) {
                // 设置服务属性
                putManagerProps(server);
                // 初始化
                server.initialize();
                // 注册服务
                addOlapServer(server);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException ex) {
            // Reflection failures are logged and rethrown as a business exception that carries
            // only the original message.
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 设置服务属性
     */
    protected abstract void putManagerProps(IKDOlapServer server);

}

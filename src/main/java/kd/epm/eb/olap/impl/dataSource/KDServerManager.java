/*
 * Process-wide singleton that registers the KDOlapServer implementation, sets two manager
 * properties, and closes registered servers either one by name or all at once.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDServerManager;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;

/**
 * 描述: 多维服务管理<br>
 */
public class KDServerManager extends AbstractKDServerManager {

    private static IKDServerManager serverManager = null;

    /**
     * Created lazily under the class lock, so concurrent first callers wait and receive the same
     * instance, which is initialized once.
     */
    public static synchronized IKDServerManager getInstance() {
        if(serverManager == null) {
            serverManager = new KDServerManager();
            serverManager.initialize();
        }
        return serverManager;
    }

    private KDServerManager() {}

    /**
     * 函数名称: initialize<br>
     * 功能描述: 初始化方法，要求加载和查询服务端初始化的内容<br>
     */
    @Override
    public void initialize() {
        // The base initialization runs first, and the built-in server is then registered by its
        // class name.
        super.initialize();

        registerServer(KDOlapServer.class.getName());
    }

    @Override
    protected void initManagerParam() {
        // Stores MAX_THREAD_SIZE as 4 and MAX_DATAFACT_SIZE as 32, both wrapped as KDValue
        // decimals.
        getProperties().setPropertyValue("MAX_THREAD_SIZE", KDValue.valueOf(new BigDecimal("4")));
        getProperties().setPropertyValue("MAX_DATAFACT_SIZE", KDValue.valueOf(new BigDecimal(String.valueOf(32))));
    }

    /**
     * 函数名称: registerServer<br>
     * 功能描述: 注册在线的多维数据服务<br>
     */
    @Override
    public void registerServer(String serverClass) {
        super.registerServer(serverClass);
    }

    /**
     * 函数名称: closeServer<br>
     * 功能描述: 关闭在线多维数据服务<br>
     */
    @Override
    public void closeServer(String serverName) {
        if(serverName == null) return;

        // 从多维服务集合中剔除
        IKDOlapServer server = removeServer(serverName);
        // The server is removed from the registry before closing, so getServer no longer finds it
        // afterwards.
        if(server != null) {
            server.close();
        }
    }

    // 关闭所有的多维服务
    @Override
    public void closeServer() {
        // Closes every registered server but leaves them registered, so getServer still returns
        // the closed servers.
        for(IKDOlapServer server : getServices().values()) {
            server.close();
        }
    }
    // 关闭
    @Override
    public void close() {
        closeServer();
    }

    @Override
    public IKDOlapServer getServer(String serverName) {
        return getServices().get(serverName);
    }

    @Override
    protected void putManagerProps(IKDOlapServer server) {

    }

}

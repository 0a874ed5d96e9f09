/*
 * Holds a server's run state, starting at STOP. The writers are synchronized, and the volatile
 * field lets getState read the latest value without locking.
 */
package kd.epm.eb.olap.impl.dataSource;

import kd.epm.eb.olap.api.dataSource.IKDState;
import kd.epm.eb.olap.api.enums.KDStateEnum;

public class KDState implements IKDState {

    private volatile KDStateEnum state = KDStateEnum.STOP;
    @Override
    public KDStateEnum getState() {
        return state;
    }

    /**
     * 函数名称: stop<br>
     * 功能描述: 设置多维数据库的状态为停止状。<br>
     */
    @Override
    public synchronized void stop() {
        state = KDStateEnum.STOP;
    }

    @Override
    public synchronized void run() {
         state = KDStateEnum.RUN;
    }

    @Override
    public synchronized void check() {
        state = KDStateEnum.CHECK;
    }

}

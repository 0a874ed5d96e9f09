/*
 * Runs a cube query as a Callable. The call method delegates to doQuery and wraps any failure in a
 * business exception. It counts down the optional latch and logs the collected statistics on both
 * success and failure. A caller running several queries in parallel can therefore give them a
 * shared CountDownLatch and await it.
 */
package kd.epm.eb.olap.impl.query.queryData;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

import org.jetbrains.annotations.NotNull;

/**
 *@description 查询数据
 */
public abstract class AbstractQueryBase implements Callable<CubeDataResult> {

    private final static Log log = LogFactory.getLog(AbstractDataQueryBase.class);

    protected static Log getLog(){ return log; }

    private QueryParameter parameter = null;

    protected QueryParameter getParameter(){
        return this.parameter;
    }

    private IKDCube cube = null;

    protected IKDCube getCube(){
        return this.cube;
    }

    private IKDOlapRequest request = null;

    protected IKDOlapRequest getRequest(){ return this.request; }

    private CountDownLatch cdl = null;

    public void setCdl(CountDownLatch cdl){
        this.cdl = cdl;
    }

    public CountDownLatch getCdl(){
        return this.cdl;
    }

    public AbstractQueryBase(QueryParameter parameter,
                             IKDCube cube,
                             IKDOlapRequest request){


        this.parameter = parameter;
        this.cube = cube;
        this.request = request;
    }

    @NotNull
    @Override
    public CubeDataResult call() throws Exception {
        getParameter().getStats().addInfo("begin-olap-query-thread. requestId = " + getRequest().getId());
        CubeDataResult result;
        try {
            result = doQuery();
        } catch (Throwable ex) {
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // The latch is optional; without one, only the stats are written.
            if(getCdl() != null){
                getCdl().countDown();
            }
            getParameter().getStats().addInfo("end-olap-query-thread.");
            // Logs the stats held by the query parameter, including the begin and end markers
            // added here.
            getLog().info(getParameter().getStats().toString());
        }
        return result;
    }

    /**
     * 查询执行
     */
    @NotNull
    protected abstract CubeDataResult doQuery();
}

/* Stand-in for the platform's service dispatcher (kd.bos.servicehelper.DispatchServiceHelper): the other services are not here, so it logs the call and returns null. */
package kd.bos.servicehelper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import java.util.Arrays;

public final class DispatchServiceHelper {
    private static final Log log = LogFactory.getLog(DispatchServiceHelper.class);

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        log.info("invokeBizService " + cloud + "/" + app + "/" + service + "." + method + " " + Arrays.deepToString(args) + ": not available here");
        return null;
    }
}

/* Stand-in for the platform's context factory (kd.bos.context.RequestContextCreator). */
package kd.bos.context;

public final class RequestContextCreator {
    private RequestContextCreator() {
    }

    /** A copy of the current context for tasks run on pool threads. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}

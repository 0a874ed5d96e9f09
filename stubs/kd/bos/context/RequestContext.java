/* Stand-in for the platform's request context (kd.bos.context.RequestContext): one per thread, carrying the current user. */
package kd.bos.context;

import standin.Seed;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long userId;

    /** The current thread's context, created for the seed's user ("settings.userId", default 1) if it has none. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            Long user = Seed.settings().getLong("userId");
            ctx.userId = user == null ? 1L : user;
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes ctx the current thread's context (used by the thread pools). */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        return ctx;
    }

    public long getCurrUserId() {
        return userId;
    }
}

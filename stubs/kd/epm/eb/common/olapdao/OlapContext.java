/* Stand-in for the sibling module's OLAP thread context (kd.epm.eb.common.olapdao.OlapContext): the current thread's
 * analysis context (it selects the analysis cube) and save context. */
package kd.epm.eb.common.olapdao;

public final class OlapContext {
    private static final ThreadLocal<AnalysisContext> ANALYSIS = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE = new ThreadLocal<>();

    private OlapContext() {
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS.set(context);
    }

    public static void clearAnalysisContext() {
        ANALYSIS.remove();
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE.remove();
    }
}

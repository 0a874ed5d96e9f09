/* Stand-in for the sibling module's analysis context (kd.epm.eb.common.olapdao.AnalysisContext): the analysis cube that
 * cube operations address while it is set in OlapContext; canvas and box ids are never set by this module (0). */
package kd.epm.eb.common.olapdao;

public class AnalysisContext {
    private final Long analysisCubeId;
    private long analysisCanvasId;
    private long analysisBoxId;

    public AnalysisContext(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public long getAnalysisBoxId() {
        return analysisBoxId;
    }
}

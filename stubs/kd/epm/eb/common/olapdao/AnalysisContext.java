/* Stand-in for the sibling module's analysis context (kd.epm.eb.common.olapdao.AnalysisContext): the analysis cube that
 * cube operations address while it is set in OlapContext. The host's analysis canvas builds it with the canvas and box
 * ids (the module looks the analysis cube up by them, AlgoCalcUtils.getAnalysisCubeNumber); the module's own
 * AnalysisCubeService builds it with the analysis cube id (canvas and box ids 0). */
package kd.epm.eb.common.olapdao;

public class AnalysisContext {
    private final Long analysisCubeId;
    private long analysisCanvasId;
    private long analysisBoxId;

    public AnalysisContext(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public AnalysisContext(long analysisCanvasId, long analysisBoxId) {
        this.analysisCubeId = null;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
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

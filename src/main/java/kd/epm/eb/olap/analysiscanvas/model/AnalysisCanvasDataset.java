/*
 * Serializable data holder for one stored link between a canvas component box, a dataset and the
 * OLAP calculation cube used for it, plus the sandbox member sequence inside that cube.
 * AnalysisCanvasDatasetService fills these objects from rows of the eb_analysiscanvas_dataset
 * entity and saves them back. AnalysisCubeService caches them and uses the cube id and sequence to
 * add or drop cube data.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * @Description 分析看板数据集关联的OLAP cube
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = -4746417410342624094L;

    /**
     * 主键id
     */
    private Long id;

    /**
     * 数据集id
     */
    private Long dataset;

    /**
     * 分析看板id
     */
    private Long canvasId;

    /**
     * 关联OLAP的cube的id
     */
    private Long analysisCubeId;

    /**
     * 关联OLAP的cube的编码
     */
    private String analysisCubeNum;

    /**
     * 当前数据集所在组件盒子id
     */
    private Long boxId;

    /**
     * 在沙盒维度使用的序号
     */
    private Integer seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public void setAnalysisCubeNum(String analysisCubeNum) {
        this.analysisCubeNum = analysisCubeNum;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    /**
     * Boxed and possibly null; AnalysisCubeService treats a null seq as 0 when picking the next
     * number and skips sandbox member removal for such a record.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}

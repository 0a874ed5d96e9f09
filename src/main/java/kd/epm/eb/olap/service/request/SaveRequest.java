package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;

public class SaveRequest implements Serializable {

	/**
	 * 模型ID
	 */
	private Long modelId;
	/**
	 * 数据集
	 */
	private Long datasetId;

	/**
	 * 单元格
	 */
	private List<BGCell> datas;

	/**
	 * 固定维成员信息
	 */
	private List<FixMember> fixMemberList;

	public SaveRequest() {

	}

	public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.datas = datas;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public List<BGCell> getDatas() {
		return datas;
	}

	public void setDatas(List<BGCell> datas) {
		this.datas = datas;
	}

	public List<FixMember> getFixMemberList() {
		return fixMemberList;
	}

	public void setFixMemberList(List<FixMember> fixMemberList) {
		this.fixMemberList = fixMemberList;
	}

	/**
	 * Prints only the cell count, 0 when datas is null, so large saves stay short in logs.
	 */
	@Override
	public String toString() {
		return "modelId=" + modelId +
				", bizModelId=" + datasetId +
				", dataSize=" + (datas == null ? 0 : datas.size()) +
				'}';
	}
}

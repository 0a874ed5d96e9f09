/*
 * Server states, each with an int code from getState: STOP 0, RUN 1, CHECK 2.
 */
package kd.epm.eb.olap.api.enums;

/**
 * 多维服务状态
 */
public enum KDStateEnum {

	/** 停止 */
	STOP(0),
	/** 运行 */
	RUN(1),
	/** 维护（校验体系、维度、成员） */
	CHECK(2);

	private final int state;

	KDStateEnum(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}

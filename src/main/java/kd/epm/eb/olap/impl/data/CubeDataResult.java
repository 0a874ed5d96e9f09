/*
 * Holds the outcome of a cube save: a status code, message and tips text, and a list of cells.
 * merge folds several outcomes into one.
 */
package kd.epm.eb.olap.impl.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class CubeDataResult implements Serializable {

	private static final long serialVersionUID = -3602759030996100363L;

	public static final int SUCCEED = 1;
	public static final int PARTIAL_SUCCESS = 3;
	public static final int ERROR = 9;

	private int result = SUCCEED;

	public void setResult(int result) {
		this.result = result;
	}

	public int getResult() {
		return this.result;
	}

	private String message = null;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}
	
	private String tips = null;

	public void setTips(String message) {
		this.tips = message;
	}

	public String getTips() {
		return this.tips;
	}

	private List<IKDCell> cells = new LinkedList<>();

	public List<IKDCell> getCells() {
		return this.cells;
	}

	public void merge(CubeDataResult result) {
		// A result with no cells is ignored whole, including its message, tips and status.
		if (result == null || result.getCells().isEmpty()) {
			return;
		}
		this.getCells().addAll(result.getCells());

        // Texts from both sides are joined with CRLF; empty incoming text leaves the current one
        // unchanged.
        if (StringUtils.isNotEmpty(result.getMessage())) {
            if (StringUtils.isNotEmpty(this.getMessage())) {
                this.setMessage(this.getMessage() + "\r\n" + result.getMessage());
            } else {
                this.setMessage(result.getMessage());
            }
        }
        
        if (StringUtils.isNotEmpty(result.getTips())) {
            if (StringUtils.isNotEmpty(this.getTips())) {
                this.setTips(this.getTips() + "\r\n" + result.getTips());
            } else {
                this.setTips(result.getTips());
            }
        }

		// Status only worsens, in the order SUCCEED, PARTIAL_SUCCESS, ERROR. For example, SUCCEED
		// merged with PARTIAL_SUCCESS becomes PARTIAL_SUCCESS, and a later merge with ERROR
		// becomes ERROR; merge never moves ERROR back.
		switch (this.getResult()) {
		case SUCCEED:
			if (result.getResult() == ERROR || result.getResult() == PARTIAL_SUCCESS) {
				this.setResult(result.getResult());
			}
			break;
		case PARTIAL_SUCCESS:
			if (result.getResult() == ERROR) {
				this.setResult(ERROR);
			}
			break;
		default:
			break;
		}
	}
}

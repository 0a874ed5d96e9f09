/* Stand-in for the platform's error code (kd.bos.exception.ErrorCode): carries the message of a KDBizException (the code is not kept). */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

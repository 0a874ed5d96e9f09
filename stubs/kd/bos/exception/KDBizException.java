/* Stand-in for the platform's business exception (kd.bos.exception.KDBizException): a RuntimeException with a message. */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the code's message, its %1/{1} placeholders filled with args. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(ResManager.format(errorCode.getMessage(), args));
    }
}

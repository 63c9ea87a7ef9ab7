// Stand-in for the host platform: the host's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    /** An ErrorCode with an empty code and this message. */
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}

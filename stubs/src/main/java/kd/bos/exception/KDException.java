// Stand-in for the host platform: the host's unchecked exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /** The message is the code's message, formatted with the arguments when there are any. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        if (args != null && args.length > 0) {
            return String.format(errorCode.getMessage(), args);
        }
        return errorCode.getMessage();
    }
}

// Stand-in for the host platform's business exception: its message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode, append(args, cause));
    }

    private static Object[] append(Object[] args, Throwable cause) {
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = cause;
        return all;
    }
}

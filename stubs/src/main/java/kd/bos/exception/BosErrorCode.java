// Stand-in for the host platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误：%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");

    private BosErrorCode() {
    }
}

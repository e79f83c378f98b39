// Stand-in for the host platform's request context: user 1 of org 1 is signed in.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return "1";
    }

    public long getOrgId() {
        return 1L;
    }

    public String getGlobalSessionId() {
        return "session-1";
    }
}

// Stand-in for the host platform's logger factory: errors go to standard error while the shell echoes.
package kd.bos.logging;

import host.Out;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return (msg, t) -> {
            if (Out.echo) {
                System.err.println("[log] " + type.getSimpleName() + ": " + msg + " " + t);
            }
        };
    }
}

// Stand-in for the host platform's logger: errors are printed (LogFactory), info and warnings are dropped.
package kd.bos.logging;

import java.util.Arrays;

public interface Log {
    void error(String msg, Throwable t);

    default void error(String msg, Object... args) {
        error(msg + " " + Arrays.deepToString(args), (Throwable) null);
    }

    /** information: not shown */
    default void info(String msg, Object... args) {
    }

    default void warn(String msg, Object... args) {
    }
}

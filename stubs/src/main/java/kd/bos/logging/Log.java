// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void error(String msg, Throwable t);

    /** information: not shown */
    default void info(String format, Object... args) {
    }
}

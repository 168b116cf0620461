// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable error);

    /** A message with "{}" placeholders filled by the arguments in turn. */
    default void info(String format, Object... args) {
        info(LogFactory.format(format, args));
    }

    default void error(String format, Object... args) {
        error(LogFactory.format(format, args));
    }

    void error(Throwable error);
}

// Stand-in for the platform's log factory: errors go to standard error, the rest
// is dropped.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                error(message + ": " + error);
            }
        };
    }
}

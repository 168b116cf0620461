// Stand-in for the platform's log factory: errors go to standard error, the rest
// is dropped.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                // Only the throwable's toString is printed here, with no stack trace, unlike the
                // platform's log, which writes the trace.
                error(message + ": " + error);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error));
            }
        };
    }
}

/* Stand-in for the Kingdee Cosmic platform's LogFactory: loggers that write "LEVEL class: message" lines (and stack traces) to standard error; "{}" in a message takes the next argument. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void info(String format, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(format));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                info(text.toString());
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                error(null, error);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + (message == null ? error : message));
                error.printStackTrace();
            }
        };
    }
}

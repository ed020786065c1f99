/* Stand-in for the Kingdee Cosmic platform's Log: a logger (LogFactory writes to standard error). */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);
}

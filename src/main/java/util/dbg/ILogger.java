/*
 * Logging contract with info, warning and error levels; error also takes exceptions.
 */
package util.dbg;

public interface ILogger {
    void info(String msg);

    void warning(String msg);

    void error(String msg);

    void error(Exception e);
}

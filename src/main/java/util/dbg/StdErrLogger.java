/*
 * Sends every level to stderr through the protected log method, which subclasses override to add
 * outputs; warning and error prefix a tag.
 */
package util.dbg;

/**
 * Logs to stderr.
 */
public class StdErrLogger implements ILogger {

    protected void log(String line) {
        System.err.println(line);
    }

    public void info(String msg) {
        log(msg);
    }

    public void warning(String msg) {
        log("WARNING: " + msg);
    }

    public void error(String msg) {
        log("ERROR: " + msg);
    }

    public void error(Exception e) {
        // The stack trace goes to stderr directly, bypassing log and any override.
        log("ERROR: " + e);
        e.printStackTrace();
    }
}

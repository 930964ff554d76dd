package util.dbg;

import java.io.IOException;
import java.io.PrintStream;

import util.io.OutputStreamManager;

/**
 * Logs to stderr and to the file <baseName>.log, which OutputStreamManager keeps open.
 */
public class DefaultLogger extends StdErrLogger {
    private PrintStream logStream;

    public DefaultLogger(String baseName) throws IOException {
        this.logStream = OutputStreamManager.getPrintStream(baseName + ".log");
    }

    protected void log(String line) {
        super.log(line);
        logStream.println(line);
    }
}

package util.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the files that are open for writing, each registered under its file name.
 */
public class OutputStreamManager {
    private static Map<String, PrintStream> sStreams = new LinkedHashMap<String, PrintStream>();

    /**
     * Returns the stream registered under the name, or opens the file (UTF-8) and registers it.
     */
    public static PrintStream getPrintStream(String name) throws IOException {
        PrintStream ps = sStreams.get(name);
        if (ps == null) {
            ps = new PrintStream(new FileOutputStream(name), false, "UTF-8");
            sStreams.put(name, ps);
        }
        return ps;
    }

    public static void closeAndUnregister(String name) {
        PrintStream ps = sStreams.remove(name);
        if (ps != null) {
            ps.close();
        }
    }

    public static void closeStreams() {
        for (PrintStream ps : sStreams.values()) {
            ps.close();
        }
        sStreams.clear();
    }
}

package util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files and streams are read and written as UTF-8.
 */
public class IOUtils {

    public static List<String> readLines(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readLines(in);
        }
    }

    /**
     * Reads the lines of stdin.
     */
    public static List<String> readLines() throws IOException {
        return readLines(System.in);
    }

    private static List<String> readLines(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Replaces System.out with a buffered stream, which the caller must flush.
     */
    public static void setFastStdout() throws IOException {
        System.setOut(new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 1 << 16),
                false, "UTF-8"));
    }
}

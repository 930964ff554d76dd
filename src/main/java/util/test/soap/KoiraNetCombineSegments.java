/*
 * Concatenates the JSON segment files named as arguments into one brace-wrapped object on standard
 * output, while progress messages go to standard error.
 */
package util.test.soap;

import java.util.List;

import util.IOUtils;

public class KoiraNetCombineSegments {
    public static void main(String[] args) throws Exception {
        IOUtils.setFastStdout();
        System.out.println("{");
        for (int i = 0; i < args.length; i++) {
            String file = args[i];
            System.err.println("File " + (i + 1) + "/" + args.length + ": " + file + "...");
            List<String> lines = IOUtils.readLines(file);
            boolean firstLine = true;
            for (String line : lines) {
                // From the second file on, a comma goes before the file's first line unless that
                // line already begins with ", ". For example, a second file starting with "B":
                // {...} prints as , "B": {...}.
                if (i > 0 && firstLine && !line.startsWith(", ")) {
                    System.out.print(", ");
                }
                System.out.println(line);
                firstLine = false;
            }
        }
        System.out.println("}");
        System.out.flush();
    }
}

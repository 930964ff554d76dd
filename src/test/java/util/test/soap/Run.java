package util.test.soap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One run of a program in a child JVM with the test classpath, in the given folder, with the given
 * environment (no other KOIRANET_ variables, no PROJ_DIR) and standard input.
 */
class Run {
    static final String CLASSPATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    final int exitCode;
    final byte[] outBytes;
    final String out;
    final String err;

    Run(File dir, Map<String, String> env, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(JAVA, "-Dfile.encoding=UTF-8", "-cp", CLASSPATH));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        pb.environment().keySet().removeIf(k -> k.startsWith("KOIRANET_") || k.equals("PROJ_DIR"));
        pb.environment().putAll(env);
        Path in = Files.createTempFile("stdin", ".txt");
        Path outFile = Files.createTempFile("stdout", ".txt");
        Path errFile = Files.createTempFile("stderr", ".txt");
        Files.writeString(in, stdin);
        pb.redirectInput(in.toFile()).redirectOutput(outFile.toFile()).redirectError(errFile.toFile());
        exitCode = pb.start().waitFor();
        outBytes = Files.readAllBytes(outFile);
        out = new String(outBytes, "UTF-8");
        err = new String(Files.readAllBytes(errFile), "UTF-8");
        for (Path p : List.of(in, outFile, errFile)) {
            Files.delete(p);
        }
    }

    /**
     * The absolute path of a file of the project.
     */
    static String project(String path) {
        return new File(path).getAbsolutePath();
    }
}

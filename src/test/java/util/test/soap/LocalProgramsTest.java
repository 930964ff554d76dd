/*
 * Starts each local command-line program in a child JVM through Run, inside a fresh temporary
 * folder, then checks its exit code, standard output, error output and any files it wrote. The
 * helpers write input files into that folder and read output files back from it. The updater and
 * local-db tests read dogs from the JSON file under stubs, and AAPELI and BELLA hold the DOG table
 * rows expected for two of them, without the leading dog id column.
 */
package util.test.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The programs that need no KoiraNet service, started as the README starts them.
 */
public class LocalProgramsTest {
    /**
     * Absolute, because the child process runs in the temporary folder, where a relative path
     * would not resolve.
     */
    static final String DB = Run.project("stubs/koiranet-dogs.json");
    static final String AAPELI = "FI10001/15\tMetsäpolun Aapeli\t246098100000001\t1\t2015-03-01\t2015\tmusta\t1"
            + "\t1\t2\t1\t2\t1\t2\t2\t2\t\t";
    /**
     * Unlike AAPELI, this row leaves middle cells empty and fills the last two, the second holding
     * two texts joined by "; ".
     */
    static final String BELLA = "FI20002/18\tKuusikon Bella\tABC-123\t2\t2018-02-10\t2018\truskea\t3"
            + "\t\t\t\t\t2\t3\t\t\t2024-01-15\tSydänsairaus; Äkillinen sydämen pysähdys";

    /**
     * Each test gets its own folder, so fixed names such as ids.tsv or t_DOG.bcos never clash
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Run run(String stdin, String... args) throws Exception {
        // Run already strips KOIRANET_ variables and PROJ_DIR, so an empty map leaves the program
        // with no service settings.
        return new Run(tmp.getRoot(), Map.of(), stdin, args);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
    }

    @Test
    public void updaterGetAllWritesRowsForEachMappedDogId() throws Exception {
        // Two ids map to the same register number, so that dog must get one row per id. The line
        // without a tab must only be logged, not stop the run.
        write("ids.tsv", "101\tFI10001/15\n102\tFI10001/15\n201\tFI20002/18\nbroken line\n");
        // FI30003/20 is in the db but has no id mapping, and FI00000/00 is not in the db, so each
        // should give its own error message.
        Run r = run("", "util.test.soap.KoiraNetUpdater", "--dbfile=" + DB, "--id_mapping_file=ids.tsv",
                "--basename=t", "get_all", "FI10001/15", "FI20002/18", "FI30003/20", "FI00000/00");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals(List.of(DogHkiDOG.makeTableHeader(), "101\t" + AAPELI, "102\t" + AAPELI, "201\t" + BELLA),
                lines("t_DOG.bcos"));
        List<String> eye = lines("t_EYE.bcos");
        assertEquals(DogHkiEYE.makeEyeTableHeader(), eye.get(0));
        // The header plus four rows: two eye results of FI10001/15, each written once for id 101
        // and once for id 102, in date order.
        assertEquals(5, eye.size());
        String[] dates = { "101\t2016-05-20", "102\t2016-05-20", "101\t2018-05-20", "102\t2018-05-20" };
        for (int i = 0; i < dates.length; i++) {
            assertTrue(eye.get(i + 1).startsWith(dates[i] + "\t"));
        }
        // The limit -1 keeps trailing empty cells, so the indexes stay aligned with the header.
        String[] cells = eye.get(1).split("\t", -1);
        assertEquals("1", cells[2]);
        assertEquals("1", cells[3]);
        assertTrue(r.err.contains("dog id unknown for dog with register number: FI30003/20"));
        assertTrue(r.err.contains("No such dog: FI00000/00"));
        assertTrue(lines("t.log").contains("WARNING: Unrecognized line in id mapping file: broken line"));
    }

    @Test
    public void updaterGetSingleDogPrintsHeaderAndRow() throws Exception {
        // The dog id comes from the arguments here, so no mapping file is needed and the table
        // goes to standard output.
        Run r = run("", "util.test.soap.KoiraNetUpdater", "--dbfile=" + DB, "get_single_dog", "555", "FI20002/18");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals(DogHkiDOG.makeTableHeader() + "\n555\t" + BELLA + "\n", r.out);
    }

    @Test
    public void updaterRejectsAnOptionWithoutValue() throws Exception {
        // "--dbfile" without "=value" must stop the run with exit code 1.
        Run r = run("", "util.test.soap.KoiraNetUpdater", "--dbfile", "get_all");
        assertEquals(1, r.exitCode);
        assertTrue(r.err.contains("Illegal arguments"));
    }

    @Test
    public void localDbPrintsDogsFromStdinAndWarnsOfMissingOnes() throws Exception {
        // Only FI30003/20 exists, so the output parses as one JSON object.
        Run r = run("FI30003/20\nFI00000/00\n", "util.test.soap.KoiraNetLocalDB", "--dbfile=" + DB);
        assertEquals(r.err, 0, r.exitCode);
        assertEquals("Kuusikon Cara", new JSONObject(r.out).getString("Nimi"));
        assertTrue(r.err.contains("No such dog: FI00000/00"));
    }

    @Test
    public void localDbWithoutDbExits() throws Exception {
        Run r = run("", "util.test.soap.KoiraNetLocalDB", "FI30003/20");
        assertEquals(1, r.exitCode);
        assertTrue(r.err.contains("No db."));
    }

    @Test
    public void combineSegmentsJoinsSegmentsIntoOneObject() throws Exception {
        write("s1", "\"A\": 1\n");
        write("s2", "\"B\": {\n\"x\": 2\n}\n");
        write("s3", ", \"C\": 3\n");
        Run r = run("", "util.test.soap.KoiraNetCombineSegments", "s1", "s2", "s3");
        // The ", " separator is added before s2, but not before s3, which already begins with a
        // comma.
        assertEquals("{\n\"A\": 1\n, \"B\": {\n\"x\": 2\n}\n, \"C\": 3\n}\n", r.out);
    }

    @Test
    public void intersectPrintsCommonLinesOnceInTheFirstFilesOrder() throws Exception {
        write("f1", "b\na\nc\na\n");
        write("f2", "c\nä\na\n");
        // f1 holds a twice but it is printed once, and a comes before c as in f1. The ä exists
        // only in f2, so it must not match a.
        assertEquals("a\nc\n", run("", "util.test.soap.Intersect", "f1", "f2").out);
    }

    @Test
    public void toUtfWritesTheLinesAsUtf16() throws Exception {
        write("in", "Hyvää\npäivää\n");
        Run r = run("", "util.test.soap.TOUTF", "in");
        // Expected output is a byte-order mark, then big-endian UTF-16 with no newline after the
        // last line.
        assertArrayEquals("\uFEFFHyvää\npäivää".getBytes(StandardCharsets.UTF_16BE), r.outBytes);
    }

    @Test
    public void dogHkiEyeListsItsFields() throws Exception {
        String[] commands = { "both", "doghkifields", "koiranetfields" };
        String[] lastLines = { "OTHER_EYE_DISEAS\tMuu perinnöllinen silmäsairaus", "OTHER_EYE_DISEAS",
                "Muu perinnöllinen silmäsairaus" };
        for (int i = 0; i < commands.length; i++) {
            String[] lines = run("", "util.test.soap.DogHkiEYE", commands[i]).out.split("\n");
            // Each command prints 36 lines; "both" joins the two field names on a line with a tab.
            assertEquals(36, lines.length);
            assertEquals(lastLines[i], lines[35]);
        }
    }

    @Test
    public void libraryExampleRuns() throws Exception {
        Run r = run("", Run.project("examples/LibraryExample.java"), "--col=2");
        assertEquals(r.err, "Sorted lists: [[1, 2], [1, 5], [1, 5, 0], [2, 1]]\nFile name: Hound Dog.mp3\n"
                + "Column: [3.0, 6.0]\n", r.out);
    }
}

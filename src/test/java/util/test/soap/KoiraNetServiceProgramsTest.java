/*
 * Integration tests that run the KoiraNet programs as separate JVMs through Run, against a SOAP
 * service process started once for the class. startService launches stubs/KoiraNetService.java on
 * port 0, reads the chosen port from its first stdout line, and fills env with the URL,
 * credentials and dataset names that every run gets. The programs' outputs, logs, warnings and
 * .bcos files are read from each test's temporary folder and checked with the exit code, stdout
 * and stderr.
 */
package util.test.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.dbg.StdErrLogger;

/**
 * The programs that talk to the KoiraNet service, run against the stand-in in stubs/, which this
 * test starts on a free port of 127.0.0.1.
 */
public class KoiraNetServiceProgramsTest {
    /**
     * Register ids given as stdin to the list_changed and get_changed runs; one test appends a
     * fourth id that must not appear in the output.
     */
    private static final String IDS = "FI10001/15\nFI20002/18\nFI30003/20\n";
    private static Process service;
    private static String port;
    private static Map<String, String> env = new HashMap<String, String>();

    /**
     * A new folder for each test method, deleted afterwards, so one test's files cannot affect
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the OS choose a free port.
        ProcessBuilder pb = new ProcessBuilder(Run.JAVA, "-Dfile.encoding=UTF-8", "-cp", Run.CLASSPATH,
                "stubs/KoiraNetService.java", "0", "stubs/koiranet-dogs.json");
        pb.environment().putAll(Map.of("KOIRANET_USER", "demo", "KOIRANET_PASSWD", "demo"));
        service = pb.redirectError(Redirect.INHERIT).start();
        // Blocks until the service prints its first line; everything after the last colon is taken
        // as the port, so a line ending ":41234" gives "41234".
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        port = line.substring(line.lastIndexOf(':') + 1);
        env.put("KOIRANET_URL", "http://127.0.0.1:" + port + "/ws/koirarekisteriwebservice.asmx");
        env.put("KOIRANET_USER", "demo");
        env.put("KOIRANET_PASSWD", "demo");
        env.put("KOIRANET_DOG_DATASET", "dog");
        env.put("KOIRANET_EYE_DATASET", "eye");
    }

    @AfterClass
    public static void stopService() throws Exception {
        // waitFor makes sure the process has ended before the class finishes.
        service.destroy();
        service.waitFor();
    }

    private Run run(String stdin, String... args) throws Exception {
        return new Run(tmp.getRoot(), env, stdin, args);
    }

    /**
     * A run with one variable changed, or unset when the value is null.
     */
    private Run runWith(String key, String value, String... args) throws Exception {
        // Copies env so the shared map stays unchanged; removing the null value through the values
        // view drops the key, so the program runs with that variable unset.
        Map<String, String> changed = new HashMap<String, String>(env);
        changed.put(key, value);
        changed.values().remove(null);
        return new Run(tmp.getRoot(), changed, "", args);
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(tmp.getRoot(), name).toPath());
    }

    @Test
    public void proxyPrintsDogsAndNoSuchDog() throws Exception {
        Run r = run("", "util.test.soap.KoiraNetSOAPDBProxy", "FI20002/18", "FI99999/99");
        assertEquals(r.err, 0, r.exitCode);
        // The lookahead splits just before "No such dog", keeping the found dog's whole JSON in
        // the first part and the message in the second.
        String[] parts = r.out.split("\n(?=No such dog)");
        JSONObject bella = new JSONObject(parts[0]);
        // A multi-line string and the second marking must come through from the service unchanged.
        assertEquals("Äkillinen\nsydämen pysähdys", bella.getString("KuolinsyyLisätieto"));
        assertEquals("246098100000002", bella.getJSONArray("Tunnistusmerkinnät").getJSONObject(1).getString("Tunniste"));
        assertEquals("No such dog: FI99999/99\n", parts[1]);
    }

    @Test
    public void proxyFailsWithTheTilaOnAWrongPassword() throws Exception {
        // With a wrong password the service answers with a nonzero Tila; the proxy must exit 1 and
        // name the operation and the dog.
        Run r = runWith("KOIRANET_PASSWD", "wrong", "util.test.soap.KoiraNetSOAPDBProxy", "FI20002/18");
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.contains("Tila=1 at haeKoiraVastaus for dog: FI20002/18"));
    }

    @Test
    public void unsetVariablesAreRefused() throws Exception {
        Run r = runWith("KOIRANET_URL", null, "util.test.soap.KoiraNetSOAPDBProxy", "FI20002/18");
        assertEquals(1, r.exitCode);
        // An unset variable shows as =null in the refusal message.
        assertTrue(r.err, r.err.contains("Environmental variables are not valid: KOIRANET_URL=null;"));
        r = runWith("KOIRANET_EYE_DATASET", null, "util.test.soap.KoiraNetSoapTestClient", "FI20002/18");
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.contains("ERROR: Environmental variables are not valid"));
        // The test client lists every variable, with the password masked by asterisks, so the
        // message shows which one is missing.
        assertTrue(r.err, r.err.contains("KOIRANET_PASSWD=********; KOIRANET_DOG_DATASET=dog; KOIRANET_EYE_DATASET=null"));
    }

    @Test
    public void testClientPrintsTheCombinedJsonAsALocalDb() throws Exception {
        // Two existing ids and one missing id; stdout is loaded as a KoiraNetLocalDB file that
        // must hold exactly the two found dogs, while the missing id goes to the segment warnings
        // file.
        Run r = run("FI30003/20\nFI99999/99\nFI20002/18\n", "util.test.soap.KoiraNetSoapTestClient");
        assertEquals(r.err, 0, r.exitCode);
        File db = new File(tmp.getRoot(), "db.json");
        Files.writeString(db.toPath(), r.out);
        KoiraNetLocalDB localDb = new KoiraNetLocalDB(db.getPath(), new StdErrLogger());
        assertEquals(2, localDb.getDogCount());
        assertEquals("Kuusikon Bella", localDb.getDogJSON("FI20002/18").getString("Nimi"));
        assertTrue(read("koiranet_update_segment_1.warnings").contains("No such register number: FI99999/99"));
        assertTrue(read("koiranet_update.log").contains("Combining results from individual segments...\nSegment 1..."));
    }

    @Test
    public void testClientWithMinsegDoesNotCombine() throws Exception {
        // With --minseg=1 the client writes the segment file and prints nothing to stdout.
        Run r = run("", "util.test.soap.KoiraNetSoapTestClient", "--minseg=1", "FI30003/20");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals("", r.out);
        assertTrue(read("result.segment.1").startsWith("\"FI30003/20\": {"));
        assertTrue(r.err.contains("Not combining results from individual segments!"));
    }

    @Test
    public void testClientDropsTheDogOnAWrongPassword() throws Exception {
        // Here a wrong password does not fail the run: the dog is dropped, stdout is an empty JSON
        // object and the Tila error goes to the warnings file.
        Run r = runWith("KOIRANET_PASSWD", "wrong", "util.test.soap.KoiraNetSoapTestClient", "FI30003/20");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals("{\n}\n", r.out);
        assertEquals("Tila=1 at haeKoiraVastaus for dog: FI30003/20\n", read("koiranet_update_segment_1.warnings"));
    }

    @Test
    public void updaterGetAllAndGetSingleDogFromTheService() throws Exception {
        // get_all with two ids writes a DOG table of a header and one row per dog, and an EYE file
        // of 3 lines.
        Run r = run("", "util.test.soap.KoiraNetUpdater", "get_all", "FI10001/15", "FI30003/20");
        assertEquals(r.err, 0, r.exitCode);
        List<String> dogRows = Files.readAllLines(new File(tmp.getRoot(), "koiranet_update_DOG.bcos").toPath());
        // The Cara row has empty trailing cells for fields its record lacks.
        assertEquals(List.of(DogHkiDOG.makeTableHeader(), "DUMMY\t" + LocalProgramsTest.AAPELI,
                "DUMMY\tFI30003/20\tKuusikon Cara\t\t2\t2020-07-07\t2020\tharmaa\t2\t\t\t\t\t\t\t\t\t\t"), dogRows);
        assertEquals(3, Files.readAllLines(new File(tmp.getRoot(), "koiranet_update_EYE.bcos").toPath()).size());
        // get_single_dog puts the given id 555 in the first cell instead of DUMMY and prints the
        // table to stdout.
        r = run("", "util.test.soap.KoiraNetUpdater", "get_single_dog", "555", "FI20002/18");
        assertEquals(DogHkiDOG.makeTableHeader() + "\n555\t" + LocalProgramsTest.BELLA + "\n", r.out);
    }

    @Test
    public void updaterGetChangedWritesTheChangedDogs() throws Exception {
        // Of the three ids, only the dog changed since --start_date is expected in the DOG file.
        Run r = run(IDS, "util.test.soap.KoiraNetUpdater", "--start_date=2021-01-01", "get_changed");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals(DogHkiDOG.makeTableHeader() + "\nDUMMY\t" + LocalProgramsTest.BELLA + "\n",
                read("koiranet_update_DOG.bcos"));
    }

    @Test
    public void updaterListChangedPrintsTheChangedIds() throws Exception {
        // The appended fourth id is not printed; an end date argument narrows the window and drops
        // the second id.
        assertEquals("FI10001/15\nFI20002/18\n",
                run(IDS + "FI40004/21\n", "util.test.soap.KoiraNetUpdater", "--start_date=2017-01-01", "list_changed").out);
        assertEquals("FI10001/15\n",
                run(IDS, "util.test.soap.KoiraNetUpdater", "--start_date=2017-01-01", "list_changed", "2020-12-31").out);
    }

    @Test
    public void updaterListChangedWithNoChangesPrintsNothing() throws Exception {
        // A window with no changes gives empty stdout and the message 'Ei muuttuneita
        // terveystietoja' on stderr.
        Run r = run(IDS, "util.test.soap.KoiraNetUpdater", "--start_date=2019-01-01", "list_changed", "2020-12-31");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals("", r.out);
        assertTrue(r.err.contains("Ei muuttuneita terveystietoja"));
    }

    @Test
    public void requestsAreSentInUtf8UnderAnotherDefaultCharset() throws Exception {
        // Each program runs again with Latin-1 as its default charset; names with Finnish letters
        // must still reach the service and come back, so request encoding must not depend on that
        // default.
        String latin1 = "-Dfile.encoding=ISO-8859-1";
        assertTrue(run("", latin1, "util.test.soap.KoiraNetSOAPDBProxy", "FI20002/18").out.contains("Kuusikon Bella"));
        assertTrue(run("FI20002/18\n", latin1, "util.test.soap.KoiraNetSoapTestClient").out.contains("Kuusikon Bella"));
        assertEquals("FI10001/15\n",
                run(IDS, latin1, "util.test.soap.KoiraNetUpdater", "--start_date=2017-01-01", "list_changed", "2020-12-31").out);
        assertTrue(run("", latin1, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "util.test.soap.TestSoapClient",
                Run.project("stubs/haekoira-request.xml")).out.contains("<Tila>0</Tila>"));
    }

    @Test
    public void testSoapClientReachesTheServiceThroughProxySettings() throws Exception {
        // http.proxyHost and http.proxyPort are the standard Java proxy properties; pointing them
        // at the service makes it receive the request.
        Run r = run("", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "util.test.soap.TestSoapClient",
                Run.project("stubs/haekoira-request.xml"));
        assertTrue(r.out, r.out.contains("<Tila>0</Tila>"));
        // 9 is the length of "As json:\n", so the substring begins at the JSON text.
        String json = r.out.substring(r.out.indexOf("As json:\n") + 9);
        assertEquals("Kuusikon Cara", new JSONObject(json).getJSONObject("soap:Envelope").getJSONObject("soap:Body")
                .getJSONObject("HaeKoiraResponse").getJSONObject("Vastaus").getJSONObject("Koira").getString("Nimi"));
        // Any "Exception" on stderr fails the test, even when the output is correct.
        assertFalse(r.err, r.err.contains("Exception"));
    }
}

/*
 * Serves dog records from one JSON file read fully into memory; its top-level keys are register
 * numbers and its values are the dogs' JSON objects. The file-reading constructor times the read
 * and the parse separately through Timer. main prints each requested dog indented, taking register
 * numbers from the command line or, when none are given, from standard input. Date-based change
 * queries are not supported and return null.
 */
package util.test.soap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.CmdLineArgs2;
import util.IOUtils;
import util.Timer;
import util.dbg.ILogger;
import util.dbg.StdErrLogger;

/**
 * KoiraNetDB interface for local JSON file.
 * 
 */
public class KoiraNetLocalDB implements KoiraNetDB {
    /**
     * Top-level object keyed by register number; it is empty when built with the no-argument
     * constructor.
     */
    JSONObject json;
    ILogger log;

    /**
     * Counts top-level keys, i.e. the number of dogs.
     */
    public int getDogCount() {
        return json.length();
    }

    /**
     * Returns null both for an unknown register number and for a key whose value is not an object;
     * only the second case is logged.
     */
    public JSONObject getDogJSON(String rekisteriNumero) {
        if (json.has(rekisteriNumero)) {
            try {
                return json.getJSONObject(rekisteriNumero);
            } catch (JSONException e) {
                log.error("Failed extracting json for dog: " + rekisteriNumero);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Starts with an empty record set and no logger.
     */
    public KoiraNetLocalDB() throws Exception {
        this.json = new JSONObject();
    }

    /**
     * Reads the whole file into one string before parsing it; each startTiming label is closed by
     * an endTiming with the same label.
     */
    public KoiraNetLocalDB(String dbFile, ILogger logger) throws Exception {
        this.log = logger;
        Timer.startTiming("Reading");
        dbgMsg("Reading local db file");
        String data = IOUtils.readStream(new FileInputStream(dbFile));
        Timer.endTiming("Reading");

        Timer.startTiming("Parsing");
        dbgMsg("Parsing local db file");
        this.json = new JSONObject(data);
        Timer.endTiming("Parsing");
    }

    /**
     * Pretty-prints with an indent of four spaces, falling back to a fixed message if
     * serialization fails.
     */
    public String toString() {
        try {
            return json.toString(4);
        } catch (JSONException e) {
            return "Could not produce a string representation";
        }
    }

    /**
     * Resolves the db file from the dbfile option, else from PROJ_DIR/local_db/db.json, and exits
     * with status 1 if neither yields a path or the file does not exist.
     */
    public static void main(String[] args) throws Exception {
        CmdLineArgs2 cmdArgs = new CmdLineArgs2(args);
        String dbFile = cmdArgs.getOpt("dbfile");
        if (dbFile == null) {
            String proj_dir = System.getenv("PROJ_DIR");
            if (proj_dir != null) {
                dbFile = proj_dir + "/local_db/db.json";
            }
        }
        if (dbFile == null) {
            System.err.println("No db.");
            System.exit(1);
        }
        if (!new File(dbFile).exists()) {
            System.err.println("No such file: " + dbFile);
            System.exit(1);
        }

        ILogger log = new StdErrLogger();
        KoiraNetLocalDB db = new KoiraNetLocalDB(dbFile, log);

        List<String> idList = new ArrayList<String>();
        // With no positional arguments, register numbers are read one per line from standard
        // input.
        if (cmdArgs.getNumArgs() == 0) {
            log.info("Reading ids from stdin");
            idList = IOUtils.readLines();
            log.info("Read " + idList.size() + " ids");
        } else {
            idList = cmdArgs.getNonOptArgs();
            log.info("Got " + idList.size() + " ids from the command line");
        }

        for (String regNumber : idList) {
            JSONObject dogJSON = db.getDogJSON(regNumber);
            if (dogJSON != null) {
                System.out.println(dogJSON.toString(4));
            } else {
                log.warning("No such dog: " + regNumber);
            }
        }

        // Reports the read and parse timings collected by the constructor.
        Timer.logToStdErr();
    }

    private static void dbgMsg(String s) {
        System.err.println(s);
    }

    /**
     * Returns null rather than a list, so callers going through KoiraNetDB must handle null here.
     */
    public List<String> getChangedDogs(String beginDate, String endDate) throws IOException {
        // No logic in local db to decide which dogs were updated when
        return null;
    }
}

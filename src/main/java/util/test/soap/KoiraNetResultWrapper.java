/*
 * Base for classes that wrap one dog's JSON record, giving them uniform access to its
 * Terveystulokset health results and its top-level string fields. The results are normalized to an
 * array on first use and cached, then filtered by Tyyppi or reduced to the entry that ranks
 * highest by its Päiväys string. Absent keys come back as null rather than as empty strings.
 * Warnings and info messages go to one logger shared by all instances, tagged with the dog's
 * register number.
 */
package util.test.soap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import util.CollectionUtils;
import util.comparator.ByFieldComparator;
import util.converter.JSONObjectStringExtractor;
import util.dbg.ILogger;
import util.dbg.StdErrLogger;

public abstract class KoiraNetResultWrapper {
    /**
     * Static and shared by every wrapper; setLogger replaces it for all instances at once,
     * including ones already created.
     */
    private static ILogger sLog = new StdErrLogger();

    public static void setLogger(ILogger log) {
        sLog = log;
    }

    protected JSONObject data;
    /**
     * Cached normalized results; null means they have not been computed yet.
     */
    private JSONArray terveysTulokset;

    public KoiraNetResultWrapper(JSONObject data) {
        this.data = data;
    }

    // To safeguard, we turn every KoiraNetResult to
    // have array of results, even when a single
    // result object is given.
    protected final JSONArray getTerveysTulokset() {
        // Normalizes once: a missing key gives an empty array, an array is used as is, a single
        // object is wrapped into a one-element array, and any other value, such as a string,
        // throws.
        if (terveysTulokset == null) {
            Object o = data.opt("Terveystulokset");
            if (o == null) {
                terveysTulokset = new JSONArray();
            } else if (o instanceof JSONArray) {
                terveysTulokset = (JSONArray) o;
            } else if (o instanceof JSONObject) {
                terveysTulokset = new JSONArray();
                terveysTulokset.put(o);
            } else {
                throw new RuntimeException("Could not parse TerveysTulokset");
            }
        }
        return terveysTulokset;
    }

    /**
     * Returns the most recent terveystulos matching given type. If the most
     * recent is not uniquely defined, returns some one of the matching results.
     */
    protected final JSONObject getMostRecentTerveysTulosEntry(String tyyppi) {
        List<JSONObject> tulokset = getTerveysTulokset(tyyppi);
        if (tulokset.size() == 0) {
            return null;
        } else if (tulokset.size() == 1) {
            return tulokset.get(0);
        } else {
            info("Finding most recent from a list of " + tulokset.size() + " results (tyyppi=" + tyyppi + ")");
            // With several matches, the winner is the largest by the Päiväys string that
            // JSONDateComparator extracts from each entry.
            JSONObject result = CollectionUtils.findLargest(tulokset, new JSONDateComparator());
            info("Date of newest entry: " + result.optString("Päiväys"));
            return result;
        }
    }

    /**
     * Returns the result value of the most recent terveystulos matching given
     * type. If the most recent is not uniquely defined, uses some one of the
     * matching results.
     */
    protected final String getMostRecentTerveysTulos(String tyyppi) {
        List<JSONObject> tulokset = getTerveysTulokset(tyyppi);
        JSONObject tulos = null;
        if (tulokset.size() == 0) {
            return null;
        } else if (tulokset.size() == 1) {
            tulos = tulokset.get(0);
        } else {
            tulos = CollectionUtils.findLargest(tulokset, new JSONDateComparator());
            info("Got most recent from a list of " + tulokset.size() + " results (tyyppi=" + tyyppi + "):" + tulos);
        }
        // Returns null both when no result matches and when the chosen entry has no Tulos key.
        return getString(tulos, "Tulos");
    }

    /**
     * Orders health-result entries by the string extracted from their Päiväys field.
     */
    protected final class JSONDateComparator extends ByFieldComparator<JSONObject> {
        JSONDateComparator() {
            super(new JSONObjectStringExtractor("Päiväys"));
        }
    }

    protected final List<JSONObject> getTerveysTulokset(String tyyppi) {
        // A raw List lets the shared Collections.EMPTY_LIST be returned when nothing matches, so
        // callers must not add to the returned list in that case.
        List result = null;
        JSONArray ttArr = getTerveysTulokset();
        for (int i = 0; i < ttArr.length(); i++) {
            JSONObject tt = ttArr.optJSONObject(i);
            // tyyppi must not be null, since equals is called on it; array elements that are not
            // objects are skipped.
            if (tt != null && tyyppi.equals(tt.opt("Tyyppi"))) {
                if (result == null) {
                    result = new ArrayList<JSONObject>();
                }
                result.add(tt);
            }
        }
        if (result == null) {
            result = Collections.EMPTY_LIST;
        }
        return result;
    }

    /**
     * Returns null for an absent key so callers can tell it apart from an empty value.
     */
    protected final String getString(String key) {
        if (data.has(key)) {
            return data.optString(key);
        }
        return null;
    }

    protected final String getString(JSONObject jsonObj, String key) {
        if (jsonObj.has(key)) {
            return jsonObj.optString(key);
        }
        return null;
    }

    /**
     * May be null when the record lacks Rekisterinumero; the log prefix then reads dog:null.
     */
    protected final String getRegisterNumber() {
        return getString("Rekisterinumero");
    }

    protected final void warn(String msg) {
        sLog.warning("(dog:" + getRegisterNumber() + "): " + msg);
    }

    protected final void info(String msg) {
        sLog.info("(dog:" + getRegisterNumber() + "): " + msg);
    }
}

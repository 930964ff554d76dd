/*
 * Wraps one dog's JSON record, keeps only the health results whose type matches the dogNetName of
 * a TerveysTulosType constant, and turns them into tab-separated eye-exam rows. The constructor
 * filters the results once and groups them by date. A caller then passes each date and its result
 * set from getEyeResultsByDate to toEYERows, which looks up the dog's ids through the
 * KoiraNetUpdater singleton and writes one row per id. Column order in both the header and the
 * rows follows the declaration order of TerveysTulosType.
 */
package util.test.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import util.CollectionUtils;
import util.ConversionUtils;
import util.collections.MultiMap;
import util.collections.StringMultiMap;
import util.converter.Converter;

public class DogHkiEYE extends KoiraNetResultWrapper {
    /**
     * These are the exact Tyyppi strings accepted as eye results, built once from every constant's
     * dogNetName. A result whose type differs in any character, case or spacing is dropped by
     * extractEyeResults.
     */
    public static Set<String> TERVEYSTULOS_DOGNET_NAMES = new HashSet<String>(ConversionUtils.convert(
            Arrays.asList(TerveysTulosType.values()), new FieldToDognetNameConverter()));

    /**
     * Filtered eye results, in the order they appear in the source array.
     */
    private ArrayList<TerveysTulos> eyeResults;
    /**
     * The same results grouped by their Päiväys date string; it is built from eyeResults, so the
     * constructor must fill that list first.
     */
    private MultiMap<String, TerveysTulos> eyeResultsByDate;

    public DogHkiEYE(JSONObject data) {
        super(data);
        this.eyeResults = extractEyeResults(getTerveysTulokset());
        this.eyeResultsByDate = makeEyeResultsByDateMultiMap(eyeResults);
    }

    /**
     * Walks the array by index; elements that are not JSON objects are warned about and skipped,
     * while objects of a non-eye type are skipped silently.
     */
    private ArrayList<TerveysTulos> extractEyeResults(JSONArray arr) {
        ArrayList<TerveysTulos> result = new ArrayList<TerveysTulos>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                TerveysTulos tt = new TerveysTulos(obj);
                if (TERVEYSTULOS_DOGNET_NAMES.contains(tt.getTyyppi())) {
                    result.add(tt);
                }
            } else {
                warn("No " + i + ":th terveystulos");
            }
        }
        return result;
    }

    public List<TerveysTulos> getEyeResults() {
        return eyeResults;
    }

    public MultiMap<String, TerveysTulos> getEyeResultsByDate() {
        return eyeResultsByDate;
    }

    /**
     * Builds the header matching toEYERows: three fixed columns, then one column per enum constant
     * under its Java name, e.g. FKC_PANEL, EYES_OK, HC_POSTERIOPOLAR and so on. Because both
     * methods iterate values(), adding or reordering constants keeps header and rows aligned.
     */
    public static String makeEyeTableHeader() {
        StringBuffer buf = new StringBuffer();
        buf.append("DOGID");
        buf.append("\tEXAM");
        buf.append("\tFKC_PANEL");
        for (TerveysTulosType ttt : TerveysTulosType.values()) {
            buf.append("\t").append(ttt.name());
        }
        return buf.toString();
    }

    /**
     * Returns one row per dog id known for this dog's register number, or an empty list after a
     * warning if the mapping has none for it. When the updater holds no mapping at all, a single
     * row with the id DUMMY is written. Every row for a call has the same trailing columns, since
     * they depend only on the date and the results.
     */
    public List<String> toEYERows(String date, Set<TerveysTulos> results) {
        String regNumber = getRegisterNumber();

        StringMultiMap dogIdsByRegisterNumber = KoiraNetUpdater.getInstance().getDogIdByRegisterNumber();
        ArrayList<String> result = new ArrayList<String>(1);
        Set<String> dogIds;
        if (dogIdsByRegisterNumber != null) {
            dogIds = dogIdsByRegisterNumber.getSet(regNumber);
            if (dogIds.size() == 0) {
                warn("BC|Gene dog id unknown for dog with register number: " + regNumber);
                return result;
            }
        } else {
            dogIds = Collections.singleton("DUMMY");
        }

        // The panel column is resolved once for the whole date: all results must agree on the SKL
        // flag, otherwise it is left null and the column comes out empty.
        List<Boolean> sklPanelInfoList = ConversionUtils.convert(results, new TerveysTulos.IsSKLPanelExtractor());
        Boolean sklPanelInfo;
        if (CollectionUtils.areAllObjectsEqual(sklPanelInfoList)) {
            sklPanelInfo = sklPanelInfoList.iterator().next();
        } else {
            warn("Could not resolve SKL panel status for date: " + date + "(mixed SKL panel info in results of this date)");
            sklPanelInfo = null;
        }

        for (String dogId : dogIds) {
            StringBuffer buf = new StringBuffer();
            buf.append(dogId);
            buf.append("\t").append(date);
            buf.append("\t");
            // Only an agreed true writes 1; false and unresolved both leave the cell empty.
            if (sklPanelInfo != null && sklPanelInfo) {
                buf.append("1");
            } else {
                buf.append("");
            }

            // When two results of the same date share a type, the one kept is whichever the set
            // yields first, so with an unordered set the choice is not fixed.
            Map<String, TerveysTulos> tulosByKoiraNetType = new HashMap<String, TerveysTulos>();
            for (TerveysTulos tt : results) {
                String type = tt.getTyyppi();
                if (tulosByKoiraNetType.containsKey(type)) {
                    warn("Multiple results for type: " + type + " on " + date + ", discarding all but the first one");
                } else {
                    tulosByKoiraNetType.put(type, tt);
                }
            }

            // One cell per constant in declaration order. A type with no result that day, or whose
            // code converts to null, leaves an empty cell between its tabs.
            for (TerveysTulosType ttType : TerveysTulosType.values()) {
                buf.append("\t");
                TerveysTulos tt = tulosByKoiraNetType.get(ttType.dogNetName);
                if (tt != null) {
                    String koiraNetTulos = tt.getTulos();
                    String dogHkiTulos = convertTerveysTulos(koiraNetTulos, ttType);
                    if (dogHkiTulos != null) {
                        buf.append(dogHkiTulos);
                    }
                }
            }
            result.add(buf.toString());
        }
        return result;
    }

    /**
     * Groups in two passes: it first collects results under their date, then re-inserts the groups
     * with dates in ascending string order, e.g. 2011-03-02 before 2012-01-15. Dates sort
     * chronologically this way only if their string form puts the year first.
     */
    private static MultiMap<String, TerveysTulos> makeEyeResultsByDateMultiMap(List<TerveysTulos> eyeResults) {
        MultiMap<String, TerveysTulos> tmp = new MultiMap<String, TerveysTulos>();
        for (TerveysTulos tt : eyeResults) {
            tmp.put(tt.getPäiväys(), tt);
        }

        MultiMap<String, TerveysTulos> result = new MultiMap<String, TerveysTulos>();
        ArrayList<String> dateList = new ArrayList<String>(tmp.keySet());
        Collections.sort(dateList);
        for (String date : dateList) {
            result.putMultiple(date, tmp.get(date));
        }
        return result;
    }

    /**
     * Maps a result code to the output code for each group of types; codes are matched exactly and
     * case-sensitively. An unmatched code is warned about and becomes 1, except for EYES_OK, where
     * only / gives 1 and anything else gives null, i.e. an empty cell. Examples: GLAUCOMA with S
     * gives 2, CORNEA_DYSTROPHY with E gives 3, PHTVL_PHPV with A gives 3, while PRA with A falls
     * through to 1.
     */
    private String convertTerveysTulos(String tulos, TerveysTulosType field) {
        /**
         * Result codes:
         * 1=normaali / vapaa
         * 2=kantaja
         * 3=sairas
         */
        if (field == TerveysTulosType.EYES_OK) {
            /*
             * '/' is interpreted as 'ok', anything else as null
             */
            if (tulos.equals("/")) {
                return "1";
            } else {
                warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as null");
                return null;
            }
        } else if (field == TerveysTulosType.PHTVL_PHPV) {
            // Here S is not recognised and falls to the default 1.
            if (tulos.equals("A")) {
                return "3";
            } else if (tulos.equals("1")) {
                return "2";
            } else if (tulos.equals("2")) {
                return "2";
            }
            // default:
            warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as unaffected (1)");
            return "1";
        } else if (field == TerveysTulosType.GLAUCOMA) {
            if (tulos.equals("S")) {
                return "2";
            }
            // default:
            warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as normal (1)");
            return "1";
        } else if (field == TerveysTulosType.CEA_COLOBOMA || field == TerveysTulosType.HC_CONGENITAL
                || field == TerveysTulosType.RD || field == TerveysTulosType.PPM) {
            if (tulos.equals("A")) {
                return "3"; // sairas
            } else if (tulos.equals("S")) {
                return "2"; // kantaja
            }
            // default:
            warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as unaffected (1)");
            return "1";
        } else if (field == TerveysTulosType.CORNEA_DYSTROPHY) {
            // The numeric codes 1 and 2 count the same as S here, and E, not A, gives 3.
            if (tulos.equals("S") || tulos.equals("1") || tulos.equals("2")) {
                return "2"; // kantaja
            } else if (tulos.equals("E")) {
                return "3";
            }
            // default:
            warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as unaffected (1)");
            return "1";
        } else {
            // All remaining types use E and S.
            if (tulos.equals("E")) {
                return "3"; // sairas
            } else if (tulos.equals("S")) {
                return "2"; // kantaja
            }
            // default:
            warn("Unrecognized result code for " + field.dogNetName + ": " + tulos + ", interpreting as unaffected (1)");
            return "1";
        }
    }

    /**
     * Collects the distinct dates of all health results, eye or not, in first-seen order;
     * non-object entries and entries without Päiväys are skipped.
     */
    public Set<String> extractDates() {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        JSONArray allResults = getTerveysTulokset();

        for (int i = 0; i < allResults.length(); i++) {
            JSONObject json = allResults.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String date = getString(json, "Päiväys");
            if (date != null) {
                result.add(date);
            }
        }
        return result;
    }

    /**
     * Prints the enum mapping as Java names, as dogNetName strings, or as both tab-separated. Both
     * is the default when no argument is given, and any other argument throws.
     */
    public static void main(String[] args) {
        String cmd = args.length > 0 ? args[0] : "both";

        if (cmd.equals("doghkifields")) {
            for (TerveysTulosType f : TerveysTulosType.values()) {
                System.out.println(f.toString());
            }
        } else if (cmd.equals("koiranetfields")) {
            for (TerveysTulosType f : TerveysTulosType.values()) {
                System.out.println(f.dogNetName);
            }
        } else if (cmd.equals("both")) {
            for (TerveysTulosType f : TerveysTulosType.values()) {
                System.out.println(f.toString() + "\t" + f.dogNetName);
            }
        } else {
            throw new RuntimeException("unknown command: " + cmd);
        }
    }

    /**
     * Turns each constant into its dogNetName when TERVEYSTULOS_DOGNET_NAMES is built.
     */
    private static class FieldToDognetNameConverter implements Converter<TerveysTulosType, String> {
        @Override
        public String convert(TerveysTulosType f) {
            return f.dogNetName;
        }
    }

    /**
     * Each constant is one output column. Its dogNetName must equal the Tyyppi string in the
     * source data for its results to be picked up.
     */
    public static enum TerveysTulosType {
        EYES_OK("Ei todettu perinnöllisiä silmäsairauksia"),
        HC_POSTERIOPOLAR("Posterior polaarinen katarakta"),
        HC_CORTICAL("Kortikaalinen katarakta"),
        HC_SUTURELINE("Linssin etuosan saumalinjan katarakta"),
        HC_PUNCTUATE("Punktaatti katarakta"),
        HC_NUCLEAR("Nukleaarinen katarakta"),
        HC_CONGENITAL("Synnynnäinen katarakta"),
        HC_UNDEF_POSITIO("Katarakta, jonka sijaintia ei ole määritelty"),
        PRA("PRA"),
        DISTICHIASIS("Distichiasis"),
        TRICHIASIS("Trichiasis"),
        CARUNCULAR_TRICH("Caruncular trichiasis"),
        ECTOPIC_CILIA("Ektooppinen cilia"),
        EXTRA_LASH_UNDEF("Määrittelemättömiä ylimääräisiä ripsiä/karvoja"),
        PHTVL_PHPV("PHTVL/PHPV"),
        RD("RD"),
        PPM("PPM"),
        CEA_CRD_CH("CEA, CRD/CH"),
        CEA_COLOBOMA("CEA, coloboma"),
        CEA_ABLATION("CEA, ablaatio/vakava muutos"),
        IRIS_COLOBOMA("Iris coloboma"),
        MICROPTHALMIA("Pienisilmäisyys"),
        MICROPAPILLA("Näköhermon vajaakehitys / mikropapilla"),
        CORNEA_DYSTROPHY("Sarveiskalvon dystrofia"),
        ECTROPION("Silmäluomen ulospäin kiertyminen"),
        ENTROPION("Silmäluomen sisäänpäin kiertyminen"),
        EVERSION("Eversio palp. III"),
        MACROBLEPHARON("Makroblepharon"),
        NASOLAC_DUCT_APL("Puutteellinen kyynelkanavan aukko"),
        LENS_LUXATION("Linssiluksaatio"),
        VITREOUS_DEGENER("Lasiaisen rappeuma"),
        KERATOCONJ_SICCA("Kuivasilmäisyys"),
        OTHER_RETINAL("Muu verkkokalvon sairaus"),
        GLAUCOMA("Glaukooma"),
        KERATITIS("Keratiitti"),
        OTHER_EYE_DISEAS("Muu perinnöllinen silmäsairaus");

        String dogNetName;

        private TerveysTulosType(String dogNetName) {
            this.dogNetName = dogNetName;
        }
    }
}

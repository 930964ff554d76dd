package util.test.soap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import util.StringUtils;
import util.collections.StringMultiMap;

/**
 * Mapping between KoiraNet REST format and Doghki format.
 */
public class DogHkiDOG extends KoiraNetResultWrapper {

    /**
     * Hands the record to the superclass, which keeps it as the data object that every getter here
     * reads.
     */
    public DogHkiDOG(JSONObject data) {
        super(data);
    }

    /**
     * Field.valueOf needs the exact, case-sensitive constant name, so "GENDER" resolves but
     * "gender" does not; an unknown name is caught, logged as a warning and returned as null
     * instead of propagating the exception.
     */
    public String parseField(String dognetName) {
        Field field;
        try {
            field = Field.valueOf(dognetName);
        } catch (IllegalArgumentException e) {
            field = null;
        }
        if (field == null) {
            warn("Unrecognized field: " + dognetName);
            return null;
        }
        return parseField(field);
    }

    /**
     * Every Field constant has its own case, so the default branch logs only for a constant that
     * has no case here; the getters themselves may still return null.
     */
    public String parseField(Field field) {
        switch (field) {
            case REGISTER_NUMBER:
                return getRegisterNumber();
            case DOGNAME:
                return getDogName();
            case IDNUMBER:
                return getIdNumber();
            case GENDER:
                return getGender();
            case BIRTHDAY:
                return getBirthday();
            case BIRTH_YEAR:
                return getBirthYear();
            case COLOR:
                return getColor();
            case TAIL:
                return getTail();
            case HIP_XRAY_LEFT:
                return getHipXrayLeft();
            case HIP_XRAY_RIGHT:
                return getHipXrayRight();
            case ELBOW_XRAY_LEFT:
                return getElbowXrayLeft();
            case ELBOW_XRAY_RIGHT:
                return getElbowXrayRight();
            case KNEE_PALP_LEFT:
                return getKneePalpLeft();
            case KNEE_PALP_RIGHT:
                return getKneePalpRight();
            case HEART_MURMUR:
                return getHeartMurMur();
            case SPONDYLOSIS:
                return getSpondylosis_dognet();
            case DEATHDATE_KN:
                return getDeathDate_dognet();
            case DEATHCAUSE_KN:
                return getDeathCause_dognet();
            default:
                warn("Parsing not implemented for field: " + field);
                return null;
        }
    }

    /**
     * Parses an integer and adds one, so a source 0 becomes "1" and 2 becomes "3"; non-numeric
     * text, including text with surrounding spaces, logs a warning with the tyyppi label and
     * returns null.
     */
    private String convertTerveysTulos(String dogNetNumber, String tyyppi) {
        try {
            int dogNetVal = Integer.parseInt(dogNetNumber);
            int dogHkiVal = dogNetVal + 1;
            return ("" + dogHkiVal);
        } catch (NumberFormatException e) {
            warn("Invalid terveystulos number for tyyppi " + tyyppi + ": " + dogNetNumber);
            return null;
        }
    }

    /**
     * Declaration order fixes the column order, because makeTableHeader and toTabDelimitedString
     * both iterate values(); the constant names are also the only names parseField(String)
     * accepts.
     */
    public enum Field {
        REGISTER_NUMBER,
        DOGNAME,
        IDNUMBER,
        GENDER,
        BIRTHDAY,
        BIRTH_YEAR,
        COLOR,
        TAIL,
        HIP_XRAY_LEFT,
        HIP_XRAY_RIGHT,
        ELBOW_XRAY_LEFT,
        ELBOW_XRAY_RIGHT,
        KNEE_PALP_LEFT,
        KNEE_PALP_RIGHT,
        HEART_MURMUR,
        SPONDYLOSIS,
        DEATHDATE_KN,
        DEATHCAUSE_KN
    }

    /**
     * Every field is stored, nulls included, but HashMap iteration order is unspecified, so this
     * text does not follow the column order of the rows.
     */
    public String toString() {
        Map<Field, String> map = new HashMap<Field, String>();
        for (Field field : Field.values()) {
            String val = parseField(field);
            map.put(field, val);
        }
        return StringUtils.mapToString(map);
    }

    /**
     * Looks up the dog ids for this register number in the shared updater's map and writes one row
     * per id, so several ids give rows that differ only in the first column.
     */
    public List<String> toDOGRows() {
        String regNumber = getRegisterNumber();
        StringMultiMap dogIdsByRegisterNumber = KoiraNetUpdater.getInstance().getDogIdByRegisterNumber();
        ArrayList<String> result = new ArrayList<String>(1);
        Set<String> dogIds ;
        if (dogIdsByRegisterNumber != null) {
            dogIds = dogIdsByRegisterNumber.getSet(regNumber);
            // An unknown register number yields no rows at all: the empty list is returned after a
            // warning, which leaves this dog out of the output.
            if (dogIds.size() == 0) {
                warn("BC|Gene dog id unknown for dog with register number: " + regNumber);
                return result; 
            }
        } else {
            // With no map available, exactly one row is written, under the fixed id "DUMMY".
            dogIds = Collections.singleton("DUMMY");
        }
        for (String dogId : dogIds) {
            String row = toTabDelimitedString(dogId);
            result.add(row);
        }
        return result;
    }

    /**
     * Produces DOGID followed by the Field constants, joined by tabs, matching the id column and
     * the field columns of toTabDelimitedString.
     */
    public static String makeTableHeader() {
        return "DOGID\t" + StringUtils.arrayToString(Field.values(), "\t");
    }

    /**
     * A tab is appended before each of the 18 fields even when its value is null, so a missing
     * value leaves an empty cell instead of shifting the later columns left.
     */
    public String toTabDelimitedString(String dogId) {
        StringBuffer buf = new StringBuffer();
        buf.append(dogId);
        for (Field field : Field.values()) {
            buf.append("\t");
            String val = parseField(field);
            if (val != null) {
                buf.append(val);
            }
        }
        return buf.toString();
    }

    public String getDogName() {
        return getString("Nimi");
    }

    /**
     * The identifier entry may be a single object or an array of objects; the result is null when
     * the key is absent, when the array holds no objects, or when the value is of another type.
     */
    public String getIdNumber() {

        JSONObject tunnistusMerkinnät = data.optJSONObject("Tunnistusmerkinnät");

        if (tunnistusMerkinnät != null) {
            return getString(tunnistusMerkinnät, "Tunniste");
        } else {

            // optJSONObject returned null, so has() separates a missing key, which returns null
            // silently, from a present value that is not an object, which is handled below.
            if (data.has("Tunnistusmerkinnät")) {
                Object tmObj = data.opt("Tunnistusmerkinnät");
                if (tmObj instanceof JSONArray) {
                    JSONArray tmArr = (JSONArray) tmObj;
                    List<TunnistusMerkinta> tunnistusMerkinnätList = new ArrayList<TunnistusMerkinta>(2);

                    for (int i = 0; i < tmArr.length(); i++) {
                        JSONObject tm = tmArr.optJSONObject(i);
                        // Array elements that are not objects are skipped with a warning, and the
                        // scan continues.
                        if (tm != null) {
                            tunnistusMerkinnätList.add(new TunnistusMerkinta(tm));
                        } else {
                            warn("Tunnistusmerkinnät is not an recognized object type (is a: " + tmArr.opt(i).getClass() + ")");
                        }
                    }

                    if (tunnistusMerkinnätList.size() != 0) {
                        // Single and multiple entries both yield the first identifier; the size
                        // only decides whether the alternatives are logged.
                        if (tunnistusMerkinnätList.size() == 1) {
                            return tunnistusMerkinnätList.iterator().next().getTunniste();
                        } else {
                            // Several identifiers: use the first one in the order given by the JSON
                            info("Several id numbers for dog (choosing the first one): " +
                                   StringUtils.listToString(tunnistusMerkinnätList, ";"));
                             return tunnistusMerkinnätList.iterator().next().getTunniste();
                        }
                    } else {
                        warn("No tunnistusmerkinnät for this dog");
                    }
                } else {
                    warn("Tunnistusmerkinnät is not an recognized object type (is a: " + tmObj.getClass() + ")");
                }
            }
        }
        return null;
    }

    /**
     * Matching ignores case, so "Narttu" and "NARTTU" both give the female code; any other value,
     * or a missing one, returns null without a warning, unlike getTail.
     */
    public String getGender() {
        String sukupuoli = getString("Sukupuoli");
        if (sukupuoli != null) {
            if (sukupuoli.equalsIgnoreCase("narttu")) {
                return "" + DognetConstants.Gender.FEMALE.code;
            } else if (sukupuoli.equalsIgnoreCase("uros")) {
                return "" + DognetConstants.Gender.MALE.code;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Format: yyyy-mm-dd
     */
    public String getBirthday() {
        return getString("Syntymäpäivä");
    }

    /**
     * Relies on the yyyy-mm-dd layout: only a 10-character value is accepted, and its first four
     * characters are returned without checking that they are digits; any other length logs a
     * warning and gives null.
     */
    public String getBirthYear() {
        String birthDay = getBirthday();
        if (birthDay != null) {
            if (birthDay.length() == 10) {
                return birthDay.substring(0, 4);
            } else {
                warn("Unexpected value for birthday: " + birthDay);
                return null;
            }
        } else {
            return null;
        }
    }

    public String getColor() {
        return getString("Väri");
    }

    /**
     * Only the four exact, case-sensitive spellings map to codes 1 to 4; any other spelling, or
     * extra spaces, logs a warning and gives null, while a missing value gives null silently.
     */
    public String getTail() {
        String häntä = getString("Häntä");
        if (häntä != null) {
            if (häntä.equals("Pitkä")) {
                return "1";
            } else if (häntä.equals("Lyhyt")) {
                return "2";
            } else if (häntä.equals("Töpö")) {
                return "3";
            } else if (häntä.equals("Typistetty")) {
                return "4";
            } else {
                warn("Unrecognized value for \"Häntä\": " + häntä);
                return null;
            }
        } else {
            return null;
        }
    }

    public String getDeathDate_dognet() {
        return getString("Kuolinpäivä");
    }

    /**
     * Joins the classification and the free-text detail as "luokitus; lisätieto", returns
     * whichever one exists on its own, and returns null when both are missing.
     */
    public String getDeathCause_dognet() {
        String luokitus = this.getString("KuolinsyyLuokitus");
        String lisätieto = this.getString("KuolinsyyLisätieto");
        // Line breaks become spaces so the text stays on one row; replacing CRLF before LF turns
        // each CRLF pair into a single space and leaves no lone carriage return behind.
        if (lisätieto != null && lisätieto.contains("\r\n")) {
            lisätieto = lisätieto.replace("\r\n", " ");
        }
        if (lisätieto != null && lisätieto.contains("\n")) {
            lisätieto = lisätieto.replace("\n", " ");
        }
        if (luokitus != null) {
            if (lisätieto != null) {
                return luokitus + "; " + lisätieto;
            } else {
                return luokitus;
            }
        } else {
            if (lisätieto != null) {
                return lisätieto;
            } else {
                return null;
            }
        }
    }

    /**
     * Takes the left half of the most recent Lonkkanivel pair and converts its letter grade to a
     * number; either step can give null.
     */
    public String getHipXrayLeft() {
        String dognetCode = getMostRecentPairwiseTerveysTulosLeft("Lonkkanivel");
        if (dognetCode != null) {
            String dogHKICode = mapLonkkanivelTulosToDogHKIXrayCode(dognetCode);
            return dogHKICode;
        } else {
            return null;
        }
    }

    public String getHipXrayRight() {
        String dognetCode = getMostRecentPairwiseTerveysTulosRight("Lonkkanivel");
        if (dognetCode != null) {
            String dogHKICode = mapLonkkanivelTulosToDogHKIXrayCode(dognetCode);
            return dogHKICode;
        } else {
            return null;
        }
    }

    /**
     * Elbow halves are numeric, so they are recoded by convertTerveysTulos, which adds one.
     */
    public String getElbowXrayLeft() {
        String raw = getMostRecentPairwiseTerveysTulosLeft("Kyynärnivel");
        if (raw != null) {
            return convertTerveysTulos(raw, "Kyynärnivel");
        } else {
            return null;
        }
    }

    public String getElbowXrayRight() {
        String raw = getMostRecentPairwiseTerveysTulosRight("Kyynärnivel");
        if (raw != null) {
            return convertTerveysTulos(raw, "Kyynärnivel");
        } else {
            return null;
        }
    }

    /**
     * The med. result takes precedence: if its left value exists but fails to parse, null is
     * returned and lat. is not consulted, because the fallback runs only when the med. left value
     * is absent.
     */
    public String getKneePalpLeft() {

        String raw = getMostRecentPairwiseTerveysTulosLeft("polvilumpiolux.med.");

        if (raw != null) {
            return convertTerveysTulos(raw, "polvilumpiolux.med.");
        } else {
            // Also check for "polvilumpiolux.lat." if no "polvilumpiolux.med."-value is available:
            raw = getMostRecentPairwiseTerveysTulosLeft("polvilumpiolux.lat.");
            if (raw != null) {
                return convertTerveysTulos(raw, "polvilumpiolux.lat.");
            } else {
                return null;
            }
        }
    }

    public String getKneePalpRight() {

        String raw = getMostRecentPairwiseTerveysTulosRight("polvilumpiolux.med.");
        if (raw != null) {
            return convertTerveysTulos(raw, "polvilumpiolux.med.");
        } else {
            // Also check for "polvilumpiolux.lat." if no "polvilumpiolux.med."-value is available:
            raw = getMostRecentPairwiseTerveysTulosRight("polvilumpiolux.lat.");
            if (raw != null) {
                return convertTerveysTulos(raw, "polvilumpiolux.lat.");
            } else {
                return null;
            }
        }
    }

    /**
     * Reads one whole value rather than a left/right pair; any text other than the three accepted
     * digits, such as "3" or " 1", logs a warning and returns null.
     */
    public String getHeartMurMur() {
        String murmur = getMostRecentTerveysTulos("Sydämen kuuntelutulos"); // 0 --> 2, 1 --> 1, 2 --> 3
        if (murmur != null) {
            if (murmur.equals("0")) {
                return "2";
            } else if (murmur.equals("1")) {
                return "1";
            } else if (murmur.equals("2")) {
                return "3";
            } else {
                warn("Unparsable murmur value: " + murmur);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fetches the whole most recent entry rather than its text, then reads Tulos from it and adds
     * one via convertTerveysTulos; an entry without Tulos logs a warning, while no entry at all
     * returns null silently.
     */
    public String getSpondylosis_dognet() {
        JSONObject spondyloosiTulos = getMostRecentTerveysTulosEntry("Selän spondyloosi");
        if (spondyloosiTulos != null) {
            String tulos = getString(spondyloosiTulos, "Tulos");
            if (tulos != null) {
                return convertTerveysTulos(tulos, "Selän spondyloosi");
            } else {
                warn("No tulos for \"Selän spondyloosi\"");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Splits the raw result at its first '/' and turns an empty side into null: "A/B" gives (A,
     * B), "/B" gives (null, B), "A/" gives (A, null) and "A/B/C" gives (A, "B/C"); text without
     * '/' logs a warning and returns null.
     */
    private LeftRightPair getMostRecentPairwiseTerveysTulos(String key) {
        String raw = getMostRecentTerveysTulos(key);
        if (raw != null) {
            int i = raw.indexOf('/');
            if (i != -1) {
                // Since a '/' is present, a length of at most one means the value is just "/",
                // which has neither side to return.
                if (raw.length() <= 1) {
                    warn("Non-parsable result for " + key + ": " + raw);
                    return null;
                }
                if (i == 0) {
                    String rightResult = raw.substring(1);
                    return new LeftRightPair(null, rightResult);
                } else if (i == raw.length() - 1) {
                    String leftResult = raw.substring(0, i);
                    return new LeftRightPair(leftResult, null);
                } else {
                    String leftResult = raw.substring(0, i);
                    String rightResult = raw.substring(i + 1);
                    return new LeftRightPair(leftResult, rightResult);
                }
            } else {
                warn("Non-parsable result for " + key + ": " + raw);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each call fetches and splits the result again, so a malformed value logs a warning once for
     * every side that asks for it.
     */
    private String getMostRecentPairwiseTerveysTulosLeft(String key) {
        LeftRightPair pair = getMostRecentPairwiseTerveysTulos(key);
        if (pair != null) {
            return pair.getLeft();
        } else {
            return null;
        }
    }

    private String getMostRecentPairwiseTerveysTulosRight(String key) {
        LeftRightPair pair = getMostRecentPairwiseTerveysTulos(key);
        if (pair != null) {
            return pair.getRight();
        } else {
            return null;
        }
    }

    /**
     * Accepts exactly one character; input of any other length, such as "A1" or an empty string,
     * logs a warning and returns null before the conversion below.
     */
    private String mapLonkkanivelTulosToDogHKIXrayCode(String letter) {
        if (letter.length() != 1) {
            warn("Invalid terveystulosletter: " + letter);
            return null;
        }
        // Uppercasing makes lowercase grades map the same. The code is the letter's position in
        // the alphabet: 'a' and 'A' give 1, 'C' gives 3.
        char c = Character.toUpperCase(letter.charAt(0));
        // DOGNET A --> DogHKI 1
        // DOGNET B --> DogHKI 2
        // DOGNET D --> DogHKI 4
        // DOGNET E --> DogHKI 5
        int intVal = 1 + c - 'A';
        return ("" + intVal);
    }

}

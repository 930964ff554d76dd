/*
 * Unit tests for the field rules of DogHkiDOG and DogHkiEYE. Each test builds a JSONObject record,
 * often from compact Tyyppi:Tulos strings that results expands, and asserts the codes the getters
 * or the tab-separated EYE rows produce. An expected null marks an input the rule does not accept.
 * A shared KoiraNetUpdater has to exist before any row is built.
 */
package util.test.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import util.dbg.StdErrLogger;

/**
 * The rules that turn a KoiraNet record into DOG and EYE row values.
 */
public class DogHkiRulesTest {

    /**
     * Runs once for the class; the null check reuses an instance that is already present in the
     * JVM.
     */
    @BeforeClass
    public static void createUpdater() throws Exception {
        // The rows read the dog ids of the one updater; without an id mapping they use DUMMY.
        if (KoiraNetUpdater.getInstance() == null) {
            // The reference is not kept; the test relies on construction making the object the one
            // getInstance returns.
            new KoiraNetUpdater(new KoiraNetLocalDB(), "test", new StdErrLogger(), null);
        }
    }

    private static DogHkiDOG dog(String json) throws Exception {
        return new DogHkiDOG(new JSONObject(json));
    }

    /**
     * A dog with health results given as "Tyyppi:Tulos" entries, all on one date.
     */
    private static DogHkiDOG dogWithResults(String... results) throws Exception {
        // Keys and strings are unquoted or single-quoted, which the org.json parser accepts.
        return new DogHkiDOG(new JSONObject("{Terveystulokset:" + results(results) + "}"));
    }

    /**
     * Splits each entry at its first colon, so Tulos may itself hold slashes or colons;
     * "Lonkkanivel:a/E" becomes Tyyppi 'Lonkkanivel', Tulos 'a/E'. An entry with no colon throws
     * StringIndexOutOfBoundsException.
     */
    private static String results(String... results) {
        StringBuffer buf = new StringBuffer("[");
        for (String result : results) {
            int i = result.indexOf(':');
            buf.append("{Tyyppi:'" + result.substring(0, i) + "',Tulos:'" + result.substring(i + 1)
                    + "',Päiväys:'2020-01-01'},");
        }
        return buf.append("]").toString();
    }

    /**
     * Expects letters A to E, in either case, to become 1 to 5 on each side of the slash: "a/E"
     * gives 1 and 5. An empty side, a two-letter side or a value with no slash gives null.
     */
    @Test
    public void hipLettersBecomeNumbersPerSide() throws Exception {
        DogHkiDOG dog = dogWithResults("Lonkkanivel:a/E");
        assertEquals("1", dog.getHipXrayLeft());
        assertEquals("5", dog.getHipXrayRight());
        dog = dogWithResults("Lonkkanivel:/B");
        assertNull(dog.getHipXrayLeft());
        assertEquals("2", dog.getHipXrayRight());
        dog = dogWithResults("Lonkkanivel:A/BC");
        assertEquals("1", dog.getHipXrayLeft());
        assertNull(dog.getHipXrayRight());
        assertNull(dogWithResults("Lonkkanivel:AB").getHipXrayLeft());
        assertNull(dogWithResults("Lonkkanivel:/").getHipXrayRight());
    }

    @Test
    public void mostRecentResultOfATypeCounts() throws Exception {
        // Three hip entries in mixed order: the newest, A/E, decides both sides; the elbow 3/3
        // shows a digit grade raised by one to 4.
        DogHkiDOG dog = dog("{Terveystulokset:[{Tyyppi:'Lonkkanivel',Tulos:'C/D',Päiväys:'2019-01-01'},"
                + "{Tyyppi:'Lonkkanivel',Tulos:'A/E',Päiväys:'2021-06-30'},"
                + "{Tyyppi:'Kyynärnivel',Tulos:'3/3',Päiväys:'2022-01-01'},"
                + "{Tyyppi:'Lonkkanivel',Tulos:'B/B',Päiväys:'2020-12-31'}]}");
        assertEquals("1", dog.getHipXrayLeft());
        assertEquals("5", dog.getHipXrayRight());
        assertEquals("4", dog.getElbowXrayLeft());
    }

    @Test
    public void elbowAndKneePairsAreShiftedWithLatAsFallbackPerSide() throws Exception {
        // Elbow 1/x gives left 2 and right null, because only a digit is raised. For the knee,
        // med. is read per side and lat. fills an empty med. side: med. 2/ with lat. 0/1 gives
        // left 3 from med. and right 2 from lat.
        DogHkiDOG dog = dogWithResults("Kyynärnivel:1/x", "polvilumpiolux.med.:2/", "polvilumpiolux.lat.:0/1");
        assertEquals("2", dog.getElbowXrayLeft());
        assertNull(dog.getElbowXrayRight());
        assertEquals("3", dog.getKneePalpLeft());
        assertEquals("2", dog.getKneePalpRight());
        // A zero med. value still counts over lat.: med. 0/0 against lat. 2/2 gives 1 on both
        // sides.
        dog = dogWithResults("polvilumpiolux.med.:0/0", "polvilumpiolux.lat.:2/2");
        assertEquals("1", dog.getKneePalpLeft());
        assertEquals("1", dog.getKneePalpRight());
    }

    @Test
    public void heartMurmurAndSpondylosisCodes() throws Exception {
        // Tulos paired with the expected getHeartMurMur code; the mapping is not in numeric order,
        // and grade 3 has no code.
        String[][] murmurs = { { "0", "2" }, { "1", "1" }, { "2", "3" }, { "3", null } };
        for (String[] murmur : murmurs) {
            assertEquals(murmur[1], dogWithResults("Sydämen kuuntelutulos:" + murmur[0]).getHeartMurMur());
        }
        // Spondylosis 2 becomes 3; a result given as a single object without Tulos, and a
        // non-numeric Tulos, both give null.
        assertEquals("3", dogWithResults("Selän spondyloosi:2").getSpondylosis_dognet());
        assertNull(dog("{Terveystulokset:{Tyyppi:'Selän spondyloosi'}}").getSpondylosis_dognet());
        assertNull(dogWithResults("Selän spondyloosi:lievä").getSpondylosis_dognet());
    }

    @Test
    public void genderTailAndBirthYear() throws Exception {
        // UROS in capitals still maps to 1; an unknown word gives null.
        assertEquals("2", dog("{Sukupuoli:'Narttu'}").getGender());
        assertEquals("1", dog("{Sukupuoli:'UROS'}").getGender());
        assertNull(dog("{Sukupuoli:'tuntematon'}").getGender());
        // Tail words map to 1 through 4 in array order, so Töpö at index 2 expects "3"; lowercase
        // pitkä below gives null.
        String[] tails = { "Pitkä", "Lyhyt", "Töpö", "Typistetty" };
        for (int i = 0; i < tails.length; i++) {
            assertEquals("" + (i + 1), dog("{Häntä:'" + tails[i] + "'}").getTail());
        }
        assertNull(dog("{Häntä:'pitkä'}").getTail());
        // The year comes only from a zero-padded yyyy-MM-dd date; an unpadded month gives null.
        assertEquals("2010", dog("{Syntymäpäivä:'2010-05-17'}").getBirthYear());
        assertNull(dog("{Syntymäpäivä:'2010-5-17'}").getBirthYear());
    }

    @Test
    public void deathCauseJoinsItsPartsOnOneLine() throws Exception {
        // The classification and the extra text are joined with "; ", and CRLF or LF breaks in the
        // text become single spaces. Either part alone is returned as it is, and an empty record
        // gives null.
        assertEquals("Kasvain; rivi 1 rivi 2 rivi 3",
                dog("{KuolinsyyLuokitus:'Kasvain',KuolinsyyLisätieto:'rivi 1\\r\\nrivi 2\\nrivi 3'}").getDeathCause_dognet());
        assertEquals("Kasvain", dog("{KuolinsyyLuokitus:'Kasvain'}").getDeathCause_dognet());
        assertEquals("Vain lisätieto", dog("{KuolinsyyLisätieto:'Vain lisätieto'}").getDeathCause_dognet());
        assertNull(dog("{}").getDeathCause_dognet());
    }

    @Test
    public void idNumberIsTheFirstObjectOfTheMarkings() throws Exception {
        // The non-object 7 is skipped and the first object's Tunniste wins; a plain string instead
        // of an array gives null.
        assertEquals("X1", dog("{Tunnistusmerkinnät:[7,{Tunniste:'X1'},{Tunniste:'X2'}]}").getIdNumber());
        assertNull(dog("{Tunnistusmerkinnät:'X1'}").getIdNumber());
    }

    /**
     * The cell of the given type in the one EYE row of a dog with that single result.
     */
    private static String eyeCode(DogHkiEYE.TerveysTulosType type, String tulos) throws Exception {
        // A one-result record whose Tyyppi is the enum's dogNetName; the cell is read at 3 plus
        // the ordinal, so result columns follow the enum declaration order after the id, date and
        // panel cells.
        DogHkiEYE eye = new DogHkiEYE(new JSONObject("{Terveystulokset:" + results(type.dogNetName + ":" + tulos) + "}"));
        List<String> rows = eye.toEYERows("2020-01-01", eye.getEyeResultsByDate().get("2020-01-01"));
        // The -1 limit keeps trailing empty cells, so a blank last column can still be indexed.
        return rows.get(0).split("\t", -1)[3 + type.ordinal()];
    }

    @Test
    public void eyeResultCodesFollowTheTypeGroup() throws Exception {
        // Each case holds a type, a Tulos and the expected cell. The same letter maps differently
        // by group: E gives 1 for GLAUCOMA, 3 for CORNEA_DYSTROPHY and PRA, and an empty cell for
        // EYES_OK.
        Object[][] cases = {
                { DogHkiEYE.TerveysTulosType.EYES_OK, "/", "1" }, { DogHkiEYE.TerveysTulosType.EYES_OK, "E", "" },
                { DogHkiEYE.TerveysTulosType.PHTVL_PHPV, "A", "3" }, { DogHkiEYE.TerveysTulosType.PHTVL_PHPV, "1", "2" },
                { DogHkiEYE.TerveysTulosType.PHTVL_PHPV, "2", "2" }, { DogHkiEYE.TerveysTulosType.PHTVL_PHPV, "E", "1" },
                { DogHkiEYE.TerveysTulosType.GLAUCOMA, "S", "2" }, { DogHkiEYE.TerveysTulosType.GLAUCOMA, "E", "1" },
                { DogHkiEYE.TerveysTulosType.RD, "A", "3" }, { DogHkiEYE.TerveysTulosType.CEA_COLOBOMA, "S", "2" },
                { DogHkiEYE.TerveysTulosType.HC_CONGENITAL, "E", "1" },
                { DogHkiEYE.TerveysTulosType.CORNEA_DYSTROPHY, "1", "2" },
                { DogHkiEYE.TerveysTulosType.CORNEA_DYSTROPHY, "E", "3" },
                { DogHkiEYE.TerveysTulosType.CORNEA_DYSTROPHY, "A", "1" },
                { DogHkiEYE.TerveysTulosType.PRA, "E", "3" }, { DogHkiEYE.TerveysTulosType.PRA, "S", "2" },
                { DogHkiEYE.TerveysTulosType.PRA, "A", "1" } };
        for (Object[] c : cases) {
            // The message names the type and Tulos, so a failure shows which case broke.
            assertEquals(c[0] + " " + c[1], c[2], eyeCode((DogHkiEYE.TerveysTulosType) c[0], (String) c[1]));
        }
    }

    @Test
    public void eyeRowsComeByDateInOrderWithTheSklPanelColumn() throws Exception {
        // Eye results on three dates, in unsorted order, mixed with a hip result; the hip entry
        // must not add a date key.
        DogHkiEYE eye = new DogHkiEYE(new JSONObject("{Terveystulokset:["
                + "{Tyyppi:'PRA',Tulos:'S',Päiväys:'2019-05-05',Paneeli:'SKL:n paneeli'},"
                + "{Tyyppi:'RD',Tulos:'A',Päiväys:'2019-05-05'},"
                + "{Tyyppi:'Lonkkanivel',Tulos:'A/A',Päiväys:'2010-01-01'},"
                + "{Tyyppi:'PRA',Tulos:'E',Päiväys:'2018-01-01',Paneeli:'SKL:n paneeli'},"
                + "{Tyyppi:'Glaukooma',Tulos:'S',Päiväys:'2018-01-01',Paneeli:'SKL:n paneeli'},"
                + "{Tyyppi:'Distichiasis',Tulos:'S',Päiväys:'2021-02-02'}]}"));
        // Keys are expected in ascending date order, whatever the input order.
        assertEquals(List.of("2018-01-01", "2019-05-05", "2021-02-02"), List.copyOf(eye.getEyeResultsByDate().keySet()));
        // Expected panel cell per date. On the first date every entry has Paneeli 'SKL:n paneeli';
        // on the middle date one entry has it and one lacks it, and the expected cell is empty.
        String[] panels = { "1", "", "" };
        int i = 0;
        for (String date : eye.getEyeResultsByDate().keySet()) {
            Set<TerveysTulos> results = eye.getEyeResultsByDate().get(date);
            String[] cells = eye.toEYERows(date, results).get(0).split("\t", -1);
            // Cells 0 to 2 are id, date and panel, the offset that eyeCode skips.
            assertEquals("DUMMY", cells[0]);
            assertEquals(date, cells[1]);
            assertEquals(panels[i++], cells[2]);
        }
    }
}

/*
 * Implements KoiraNetDB by sending hand-built SOAP envelopes over HTTP POST and turning the XML
 * replies into org.json objects. Each public query opens a fresh connection with connect, writes
 * one request body, then reads and unwraps the reply. These calls must run in that order on the
 * same connection. The request body is built from the prefix and suffix constants plus escaped
 * credentials and parameters. The endpoint and credentials come from environment variables,
 * checked once in the constructor and read again on every request through Env. getDogJSON returns
 * one dog record by register number, and getChangedDogs returns the register numbers listed by the
 * change query for a date range.
 */
package util.test.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import util.CollectionUtils;
import util.IOUtils;
import util.StringUtils;
import util.dbg.ILogger;
import util.dbg.StdErrLogger;

/**
 * Proxy for KoiraNet database that uses KoiraNets SOAP web service.
 */
public class KoiraNetSOAPDBProxy implements KoiraNetDB{
    /**
     * Names of the environment variables; Env reads each one under the same name and uses it as
     * its map key.
     */
    public static final String KEY_KOIRANET_URL = "KOIRANET_URL";
    public static final String KEY_KOIRANET_USER = "KOIRANET_USER";
    public static final String KEY_KOIRANET_PASSWD = "KOIRANET_PASSWD";
    /**
     * Set.equals ignores order; isValid checks these three names and that each of them is set.
     */
    public static final Set<String> ALL_KEYS = CollectionUtils.makeLinkedHashSet(new String[]{KEY_KOIRANET_URL,
            KEY_KOIRANET_USER, KEY_KOIRANET_PASSWD});
    /**
     * Head of the single-dog request: makeRequest puts the credential and register number lines
     * between this and REQUEST_SUFFIX, and the Haku element opened here is closed only by the
     * suffix.
     */
    public static final String REQUEST_PREFIX = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"+
        " <soap:Body>\n"+
        "  <HaeKoira xmlns=\"http://www.kennelliitto.fi/KoirarekisteriWebService\">\n"+
        "   <Haku>\n";
    /**
     * The true/false flags choose what the service includes; readReply only unwraps the envelope,
     * so changing them changes the content of the returned JSON, not how it is parsed.
     */
    public static final String REQUEST_SUFFIX =         
        "    <Omistajat>false</Omistajat>\n"+
        "    <Kasvattajat>false</Kasvattajat>\n"+
        "    <Indeksit>false</Indeksit>\n"+
        "    <Tittelit>false</Tittelit>\n"+
        "    <Koetulokset>false</Koetulokset>\n"+
        "    <Näyttelytulokset>false</Näyttelytulokset>\n"+
        "    <Terveystulokset>true</Terveystulokset>\n"+
        "    <UlkomaisetRekisterinumerot>true</UlkomaisetRekisterinumerot>\n"+
        "    <Tunnistusmerkinnät>true</Tunnistusmerkinnät>\n"+
        "    <Sukutaulu>true</Sukutaulu>\n"+
        "    <Sisaret>false</Sisaret>\n"+
        "    <SukupolvienMäärä>1</SukupolvienMäärä>\n"+
        "   </Haku>\n"+
        "  </HaeKoira>\n"+
        " </soap:Body>\n"+
        "</soap:Envelope>";
    
    /**
     * Head of the change-listing request, joined with CHANGED_DOGS_REQUEST_SUFFIX by
     * makeChangedDogsRequest.
     */
    public static final String CHANGED_DOGS_REQUEST_PREFIX =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"+
        "  <soap:Body>\n"+
        "    <UudetTerveystulokset xmlns=\"http://www.kennelliitto.fi/KoirarekisteriWebService\">\n"+
        "      <Haku>\n";
    public static final String CHANGED_DOGS_REQUEST_SUFFIX =
        "      </Haku>\n"+
        "    </UudetTerveystulokset>\n"+
        "  </soap:Body>\n"+
        "</soap:Envelope>\n";

    /**
     * Built once in the constructor; its getters call System.getenv on every use rather than
     * reading the stored map entries.
     */
    private Env env;
    /**
     * Supplied by the caller and used for the constructor's error message and the change query's
     * status messages.
     */
    private ILogger log;
    
    // Escapes a value for use as XML element content; null stays null
    private static String escapeXml(String value) {
        // XML.escape replaces ampersand, angle brackets and quote characters with entities, so a
        // password containing < stays inside its element; in the callers a null result is
        // concatenated as the text null.
        return value == null ? null : XML.escape(value);
    }
    
    private String makeRequest(String rekisteriNumero) {
        // Built in order: prefix, user, password, register number, suffix; for register number
        // ABC-1 the third line is <Rekisterinumero>ABC-1</Rekisterinumero>.
        StringBuffer req = new StringBuffer(REQUEST_PREFIX);
        req.append("    <Käyttäjätunnus>" + escapeXml(env.getUser()) + "</Käyttäjätunnus>\n");
        req.append("    <Salasana>" + escapeXml(env.getPasswd()) + "</Salasana>\n");
        req.append("    <Rekisterinumero>" + escapeXml(rekisteriNumero) + "</Rekisterinumero>\n");
        req.append(REQUEST_SUFFIX);
        return req.toString();
    }
  
    private String makeChangedDogsRequest(String startDate, String endDate, String rotuKoodi) {
        StringBuffer req = new StringBuffer(CHANGED_DOGS_REQUEST_PREFIX);
        req.append("    <Käyttäjätunnus>" + escapeXml(env.getUser()) + "</Käyttäjätunnus>\n");
        req.append("    <Salasana>" + escapeXml(env.getPasswd()) + "</Salasana>\n");
        req.append("    <Alkupäivä>" + escapeXml(startDate) + "</Alkupäivä>\n");
        // A missing end date is replaced by a fixed default before escaping, so Loppupäivä is
        // always sent.
        if (endDate == null)
            endDate = "9999-12-31";
        req.append("    <Loppupäivä>" + escapeXml(endDate) + "</Loppupäivä>\n");
        // Rotukoodi is left out entirely when null; getChangedDogs always passes null, so this
        // class never sends it.
        if (rotuKoodi != null)
            req.append("    <Rotukoodi>" + escapeXml(rotuKoodi) + "</Rotukoodi>\n");
        req.append(CHANGED_DOGS_REQUEST_SUFFIX);
        return req.toString();
    }
    
    /* Proxy for KoiraNet is initialized from the environmental variables
     * KOIRANET_URL, KOIRANET_USER and KOIRANET_PASSWD.
     */
    public KoiraNetSOAPDBProxy(ILogger log) throws Exception {
        this.log = log;
        this.env = new Env();
        // Validation happens only here; a failing check logs and throws RuntimeException, so no
        // instance is created without all three variables set at that moment.
        if (!env.isValid()) {
            // Mask the password before it goes into the message
            Map envCopy = new LinkedHashMap<>(env);
            if (envCopy.containsKey(KEY_KOIRANET_PASSWD)) {
                envCopy.put(KEY_KOIRANET_PASSWD, "********");
            }
            String msg = "Environmental variables are not valid: " + StringUtils.mapToString(envCopy, "=", "; ");
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }
    
    // The environmental variables used to connect to KoiraNet
    private class Env extends LinkedHashMap {
        /**
         * Stores each value, null when the variable is unset; LinkedHashMap keeps the URL, USER,
         * PASSWD order in messages.
         */
        private Env() {
           put(KEY_KOIRANET_URL, System.getenv(KEY_KOIRANET_URL));
           put(KEY_KOIRANET_USER, System.getenv(KEY_KOIRANET_USER));
           put(KEY_KOIRANET_PASSWD, System.getenv(KEY_KOIRANET_PASSWD));
        }
        
        public boolean isValid() {
            // The constructor always puts all three keys, so the result turns on whether any value
            // is null; a set but empty variable counts as valid.
            return ALL_KEYS.equals(keySet()) && !containsValue(null);
        }
        
        private String getUrl() {
            return System.getenv(KEY_KOIRANET_URL);    
        }
        
        private String getUser() {
            return System.getenv(KEY_KOIRANET_USER);  
        }
        
        private String getPasswd() {
             return System.getenv(KEY_KOIRANET_PASSWD);
        }
        
        @Override
        public String toString() {
            return StringUtils.mapToString(this);
        }
    }
    
    /* Connects to the URL of the KoiraNet SOAP service. 
     * Throws exception if environmental variable 
     *      KOIRANET_URL 
     * is not set.
     */
    private HttpURLConnection connect() throws IOException, MalformedURLException {                        
        // new URL throws MalformedURLException when the variable's text is not a valid URL.
        URL url = new URL(env.getUrl());
        // openConnection does not contact the server yet; the cast assumes an http or https URL.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Output must be enabled before the write methods call getOutputStream.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");    
        // Matches the UTF-8 declared in the envelope and used by the request writers.
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        return con;
    }
    
    private void writeRequest(HttpURLConnection con, String rekisteriNumero) throws IOException {
        OutputStream requestOS = con.getOutputStream();
        Writer requestWriter = new OutputStreamWriter(requestOS, "UTF-8");
        // println adds a line separator after the envelope; closing the writer closes the
        // connection's output stream and completes the body before the read step calls
        // getInputStream.
        PrintWriter pw = new PrintWriter(requestWriter);
        String request = makeRequest(rekisteriNumero);
        pw.println(request);
        pw.flush();
        pw.close();
    }
    
    /**
     * Same steps as writeRequest for the change query, plus an info message before sending.
     */
    private void writeChangedDogsRequest(HttpURLConnection con, 
            String startDate, String endDate, String rotuKoodi) throws IOException {
        OutputStream requestOS = con.getOutputStream();
        Writer requestWriter = new OutputStreamWriter(requestOS, "UTF-8");
        PrintWriter pw = new PrintWriter(requestWriter);
        String request = makeChangedDogsRequest( startDate, endDate, rotuKoodi);
        log.info("Sending changed dogs request to KoiraNet...");        
        pw.println(request);
        pw.flush();
        pw.close();
    }    
    
    private JSONObject readReply(URLConnection con, String rekisteriNumero) throws IOException {
        // HttpURLConnection throws IOException here for an HTTP error status, so such failures
        // surface before the Tila check.
        InputStream in = con.getInputStream();   
        String resultXML = IOUtils.readStream(in);
        try {
            // Parse the string resultXML to a JSON object
            JSONObject replyJSON = XML.toJSONObject(resultXML);
            JSONObject soapEnvelopeJSON = replyJSON.getJSONObject("soap:Envelope");
            JSONObject soapBodyJSON = soapEnvelopeJSON.getJSONObject("soap:Body");
            JSONObject haeKoiraResponseJSON = soapBodyJSON.getJSONObject("HaeKoiraResponse");
            JSONObject haeKoiraVastausJSON = haeKoiraResponseJSON.getJSONObject("Vastaus");
            String tila = haeKoiraVastausJSON.getString("Tila");
            // Only Tila 0 continues; any other value becomes an IOException carrying the Viesti
            // text, which getString requires to be present.
            if (!tila.equals("0")) {
                String viesti = haeKoiraVastausJSON.getString("Viesti");
                String msg = "Tila="+tila+" at haeKoiraVastaus for dog: " + rekisteriNumero + " (viesti: " +viesti+ ")"; 
                throw new IOException(msg);
            }
            
            // Koira is not present if dog does not exist in DB
            boolean hasKoira = haeKoiraVastausJSON.has("Koira");
            if (!hasKoira) {
                return null;
            }
            Object res = haeKoiraVastausJSON.get("Koira");
            // Several Koira elements parse to a JSONArray, which is rejected instead of picking
            // one.
            if (!(res instanceof JSONObject)) {
                throw new IOException("Unexpected object type in reply for dog: " + 
                        rekisteriNumero + " probable reason: multiple "+
                        "dogs in reply");
            }                        
            JSONObject dogJSON = haeKoiraVastausJSON.getJSONObject("Koira");    
            return dogJSON;
        } catch (JSONException e) {
            // Only the message is kept; the JSONException is not attached as the cause.
            throw new IOException("Not parsable as json: " + e.getMessage());
        }
    }
    
    private List<String> readChangedDogsReply(URLConnection con) throws IOException {
        InputStream in = con.getInputStream();   
        String resultXML = IOUtils.readStream(in);
        // Returned empty when nothing changed; null marks a failed reply, so callers must tell the
        // two apart.
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONObject reply = XML.toJSONObject(resultXML);
            JSONObject soapEnvelope = reply.getJSONObject("soap:Envelope");
            JSONObject soapBody = soapEnvelope.getJSONObject("soap:Body");
            JSONObject uudetTerveystuloksetResponse = 
                soapBody.getJSONObject("UudetTerveystuloksetResponse");
            JSONObject vastaus = uudetTerveystuloksetResponse.getJSONObject("Vastaus");
            String tila = vastaus.getString("Tila");
            // Tila 2 gives an empty list and is checked before the general non-zero path.
            if (tila.equals("2")) {
                log.info("Ei muuttuneita terveystietoja");
                return result;
            }
            // Unlike readReply, other non-zero states are logged and return null instead of
            // throwing.
            if (!tila.equals("0")) {
                String viesti = vastaus.getString("Viesti");
                log.error("Tila=" + tila + " at reply for changed register numbers request (viesti: " +viesti+ ")");
                return null;
            }            
            // If Rekisterinumero is missing there are no changed dogs
            if (vastaus.has("Rekisterinumero")) {
                Object rekisteriNumeroObj = vastaus.get("Rekisterinumero");
                // Several Rekisterinumero elements arrive as a JSONArray and one as a plain value;
                // two numbers give a two-element list in reply order.
                if (rekisteriNumeroObj instanceof JSONArray) {
                    JSONArray arr = (JSONArray)rekisteriNumeroObj;
                    for (int i = 0; i < arr.length(); i++) {
                        String rekisteriNumero = arr.getString(i);
                        result.add(rekisteriNumero);
                    }
                } else if (rekisteriNumeroObj instanceof String) {
                    String rekisteriNumero = (String)rekisteriNumeroObj;
                    result.add(rekisteriNumero);
                }
            }            
            return result;
        } catch (JSONException e) {
            // Parse failures become a warning and a null result, not an IOException.
            log.warning("Not parsable as json: " + e.getMessage());
            return null;
        }
    }

    /*
     * Assumes that KOIRANET_URL, KOIRANET_USER, KOIRANET_PASSWD are defined as
     * environmental variables. Prints pretty printed JSON with informations
     * about each dog given as argument, read from the KoiraNet database using
     * the KoiraNetSOAPDBProxy class.
     */
    public static void main(String[] args) throws Exception {
        // The constructor throws if any variable is unset, ending main before any lookup.
        KoiraNetSOAPDBProxy proxy = 
            new KoiraNetSOAPDBProxy(new StdErrLogger());        
        // Each argument is one register number and gets its own connection; found records print
        // with an indent of four spaces.
        for (String regNumber : args) {
            JSONObject dogJSON = proxy.getDogJSON(regNumber);
            if (dogJSON != null)
                System.out.println(dogJSON.toString(4));
            else
                System.out.println("No such dog: " + regNumber);
        }
    }

    @Override
    public JSONObject getDogJSON(String rekisteriNumero) throws IOException {
        // A new connection per call; the write must finish before readReply, whose getInputStream
        // fetches the response.
        HttpURLConnection con = connect();
        writeRequest(con, rekisteriNumero);
        // null means the reply held no Koira element; service errors and bad replies arrive as
        // IOException.
        JSONObject dogJSON = readReply(con, rekisteriNumero);
        return dogJSON;
    }
    
    @Override
    public List<String> getChangedDogs(String beginDate, String endDate) throws IOException {
        HttpURLConnection con = connect();
        // Passing null leaves out the Rotukoodi filter.
        writeChangedDogsRequest(con, beginDate, endDate, null);
        // Returns null on a non-zero Tila other than 2 or an unparsable reply, and an empty list
        // when nothing changed.
        return readChangedDogsReply(con);
    }

}

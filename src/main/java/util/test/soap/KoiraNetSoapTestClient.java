package util.test.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import util.CmdLineArgs2;
import util.CollectionUtils;
import util.IOUtils;
import util.StringUtils;
import util.collections.iterator.ChunkwiseIterator;
import util.io.OutputStreamManager;

public class KoiraNetSoapTestClient {
  /**
   * Number of register numbers per segment. Each segment gets its own log, warnings and result
   * files.
   */
  public static final int SEGMENTSZ = 1000;
  Integer firstSegment, lastSegment; // segments to handle
  private List<String> idList;
  private String baseName;
  
  private Env env;

  public static final String KEY_KOIRANET_URL = "KOIRANET_URL";
  public static final String KEY_KOIRANET_USER = "KOIRANET_USER";
  public static final String KEY_KOIRANET_PASSWD = "KOIRANET_PASSWD";
  public static final String KEY_KOIRANET_DOG_DATASET = "KOIRANET_DOG_DATASET";
  public static final String KEY_KOIRANET_EYE_DATASET = "KOIRANET_EYE_DATASET";
  public static final Set<String> ALL_KEYS = CollectionUtils.makeLinkedHashSet(new String[]{KEY_KOIRANET_URL, KEY_KOIRANET_USER, KEY_KOIRANET_PASSWD, KEY_KOIRANET_DOG_DATASET, KEY_KOIRANET_EYE_DATASET});
  
  public static final String REQUEST_PREFIX =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
    " <soap:Body>\n" +
    "  <HaeKoira xmlns=\"http://www.kennelliitto.fi/KoirarekisteriWebService\">\n" +
    "   <Haku>\n";
  
  public static final String REQUEST_SUFFIX =
    "    <Omistajat>false</Omistajat>\n" +
    "    <Kasvattajat>false</Kasvattajat>\n" +
    "    <Indeksit>false</Indeksit>\n" +
    "    <Tittelit>false</Tittelit>\n" +
    "    <Koetulokset>false</Koetulokset>\n" +
    "    <Näyttelytulokset>false</Näyttelytulokset>\n" +
    "    <Terveystulokset>true</Terveystulokset>\n" +
    "    <UlkomaisetRekisterinumerot>true</UlkomaisetRekisterinumerot>\n" +
    "    <Tunnistusmerkinnät>true</Tunnistusmerkinnät>\n" +
    "    <Sukutaulu>true</Sukutaulu>\n" +
    "    <Sisaret>false</Sisaret>\n" +
    "    <SukupolvienMäärä>1</SukupolvienMäärä>\n" +
    "   </Haku>\n" +
    "  </HaeKoira>\n" +
    " </soap:Body>\n" +
    "</soap:Envelope>";


  
  /**
   * The request format is:
   * <pre>
   * {@code
   * <?xml version="1.0" encoding="UTF-8"?>
   * <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
   *  <soap:Body>
   *   <HaeKoira xmlns="http://www.kennelliitto.fi/KoirarekisteriWebService">
   *    <Haku>
   *     <Käyttäjätunnus>exampleuser</Käyttäjätunnus>  <!-- username -->
   *     <Salasana>PASSWORD</Salasana>  <!-- password -->
   *     <Rekisterinumero>FI00000/00</Rekisterinumero>  <!-- register number of the dog -->
   *     <Omistajat>false</Omistajat>
   *     <Kasvattajat>false</Kasvattajat>
   *     <Indeksit>false</Indeksit>
   *     <Tittelit>false</Tittelit>
   *     <Koetulokset>false</Koetulokset> <!--included in dog_dataset-->
   *     <Näyttelytulokset>false</Näyttelytulokset>
   *     <Terveystulokset>true</Terveystulokset>  <!--included in dog_dataset-->
   *     <UlkomaisetRekisterinumerot>true</UlkomaisetRekisterinumerot>  <!--included in dog_dataset-->
   *     <Tunnistusmerkinnät>true</Tunnistusmerkinnät> <!--included in dog_dataset-->
   *     <Sukutaulu>true</Sukutaulu> <!--included in dog_dataset-->
   *     <Sisaret>false</Sisaret> 
   *     <SukupolvienMäärä>1</SukupolvienMäärä> <!--Sukutaulu is required for SukupolvienMäärä tag to work-->
   *    </Haku>
   *   </HaeKoira>
   *  </soap:Body>
   * </soap:Envelope>
   * }</pre>
   * The username and password are taken from the environment and the register number from the argument.
   * 
   * @param rekisteriNumero register number of the dog
   * @return the SOAP request
   */
  public String makeRequest(String rekisteriNumero) {
    StringBuffer req = new StringBuffer(REQUEST_PREFIX);
    req.append(  "    <Käyttäjätunnus>" + escapeXml(env.getUser()) + "</Käyttäjätunnus>\n");
    req.append(  "    <Salasana>" + escapeXml(env.getPasswd()) + "</Salasana>\n");
    req.append(  "    <Rekisterinumero>" + escapeXml(rekisteriNumero) + "</Rekisterinumero>\n");
    req.append(REQUEST_SUFFIX);
    return req.toString();
  }

  /**
   * Escape the XML special characters of a value put into the request; null stays null.
   */
  private static String escapeXml(String s) {
    if (s == null) {
      return null;
    }
    // Ampersands are replaced first; otherwise the "&" of an inserted "&lt;" would be escaped
    // again, giving "&amp;lt;" instead of "&lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
  }
  
  private KoiraNetSoapTestClient(List<String> idList, Integer firstSegment, Integer lastSegment) throws IOException {
    this.firstSegment = firstSegment;
    this.lastSegment = lastSegment;
    init(idList);
  }
  
  private class Env extends LinkedHashMap {
    
    private Env() {
      // Every key is put even when its variable is unset, in which case the stored value is null.
      this.put(KEY_KOIRANET_URL, System.getenv(KEY_KOIRANET_URL));
      this.put(KEY_KOIRANET_USER, System.getenv(KEY_KOIRANET_USER));
      this.put(KEY_KOIRANET_PASSWD, System.getenv(KEY_KOIRANET_PASSWD));
      this.put(KEY_KOIRANET_DOG_DATASET, System.getenv(KEY_KOIRANET_DOG_DATASET));
      this.put(KEY_KOIRANET_EYE_DATASET, System.getenv(KEY_KOIRANET_EYE_DATASET));
    }
    
    public boolean isValid() {
      return ALL_KEYS.equals(this.keySet()) && !this.containsValue(null);
    } 
    
    private String getUrl() {
      // Reads the environment again instead of the map, so the request always uses the current
      // variable.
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
  
  /**
   * Init the log streams for the given segment.
   */
  private void initSegment(int segNum) throws IOException {
    // Replaces the streams opened in init; until the segment ends, messages go to its own .log
    // and .warnings files.
    this.baseName = "koiranet_update_segment_" + segNum;
    this.infoStream  = OutputStreamManager.getPrintStream(baseName + ".log");
    this.warningStream  = OutputStreamManager.getPrintStream(baseName + ".warnings");
  }
  
  private void init(List<String> idList) throws IOException {
    this.idList = idList;
    this.env = new Env();
    this.baseName = "koiranet_update";
    // The streams must be open before the validity check, because error() writes to them before
    // exiting.
    this.infoStream = OutputStreamManager.getPrintStream(baseName + ".log");
    this.warningStream = OutputStreamManager.getPrintStream(baseName + ".warnings");

    if (!this.env.isValid()) {
      // The password is masked in a copy so that neither the log files nor stderr show it. The
      // live map is left unchanged.
      Map envCopy = new LinkedHashMap(this.env);
      if (envCopy.containsKey(KEY_KOIRANET_PASSWD)) {
        envCopy.put(KEY_KOIRANET_PASSWD, "********");
      }
      error("Environmental variables are not valid: " + StringUtils.mapToString(envCopy, "=", "; "));
    }
    
    Map envCopy = new LinkedHashMap(this.env);
    if (envCopy.containsKey(KEY_KOIRANET_PASSWD)) {
      envCopy.put(KEY_KOIRANET_PASSWD, "********");
    }
    info("Environment:\n" + StringUtils.mapToString(envCopy));
    
    dbgMsg("Initialized. The query contains " + idList.size() + " register numbers. Basename: " + this.baseName);
  }
  
  
  
  private HttpURLConnection connect() throws IOException, MalformedURLException {
    // A new connection is opened for every register number; one connection carries exactly one
    // request and one reply.
    URL url = new URL(this.env.getUrl());
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    // Output must be enabled before getOutputStream can be used to send the POST body.
    con.setDoOutput(true);
    con.setDoInput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type",
                           "text/xml; charset=utf-8");
    return con;
  }
  
  private void writeRequest(HttpURLConnection con, String rekisteriNumero) throws IOException {
    OutputStream requestOS =  con.getOutputStream();
    Writer requestWriter = new OutputStreamWriter(requestOS, "UTF-8");
    PrintWriter pw = new PrintWriter(requestWriter);
    String request = this.makeRequest(rekisteriNumero);
    pw.println(request);
    pw.flush();
    // Closing the writer also closes the request stream, which finishes the body before readReply
    // asks for the response.
    pw.close();
  }
  
  
  /**
   * Process the reply from the server, which looks like this as JSON:
   *   
   * <pre>
   * {"soap:Envelope": {"soap:Body": {
   *                      "HaeKoiraResponse": {"xmlns": "http://www.kennelliitto.fi/KoirarekisteriWebService", 
   *                        "Vastaus": {"Viesti": "OK", "Koira":{...}, "Tila": "0"}}},
   *                    "xmlns:soap": "http://schemas.xmlsoap.org/soap/envelope/", 
   *                    "xmlns:xsi": "http://www.w3.org/2001/XMLSchema-instance", 
   *                    "xmlns:xsd": "http://www.w3.org/2001/XMLSchema"}}
   * </pre>
   *   
   * Returns the inner "Koira" object which looks like this:
   * <pre>
   * {"class": "TD", "id": "69564", "tr": {...}}
   * </pre>
   * 
   * @param con the connection to read the reply from
   * @param rekisteriNumero register number of the queried dog
   * @return the dog, or null if the reply is not ok or contains no single dog
   * @throws IOException
   */
  private JSONObject readReply(URLConnection con, String rekisteriNumero) throws IOException {
    // Reading the response only after the request has been written and closed keeps the POST
    // complete.
    InputStream in = con.getInputStream();
    String resultXML = IOUtils.readStream(in);
    try {
      JSONObject replyJSON = XML.toJSONObject(resultXML);
      JSONObject soapEnvelopeJSON = replyJSON.getJSONObject("soap:Envelope");
      JSONObject soapBodyJSON = soapEnvelopeJSON.getJSONObject("soap:Body");
      JSONObject haeKoiraResponseJSON = soapBodyJSON.getJSONObject("HaeKoiraResponse");
      JSONObject haeKoiraVastausJSON =  haeKoiraResponseJSON.getJSONObject("Vastaus");
      
      // Make sure that the reply is ok (status==0)
      String tila = haeKoiraVastausJSON.getString("Tila");
      // Tila is checked before Viesti; any status other than "0" drops the dog with a warning,
      // whatever the message says.
      if (tila == null || !tila.equals("0")) {
        warning("Tila=" + tila + " at haeKoiraVastaus for dog: " + rekisteriNumero);
        return null;
      }

      String viesti = haeKoiraVastausJSON.getString("Viesti");
      if (viesti == null || !viesti.equalsIgnoreCase("OK")) {
        warning("Viesti=" + viesti + " at haeKoiraVastaus for dog: " + rekisteriNumero);
        return null;
      }

      // Return the contents of the inner JSONObject "Koira" (the dog)
      boolean hasKoira = haeKoiraVastausJSON.has("Koira");
      if (!hasKoira) {
        warning("No such register number: " + rekisteriNumero);
        return null;
      } 
      Object res = haeKoiraVastausJSON.get("Koira");
      // When a repeated Koira element is converted, it becomes a JSONArray, not a JSONObject. Such
      // a reply is skipped instead of picking one of the dogs.
      if (!(res instanceof JSONObject)) {
        warning("Unexpected object type in reply for dog: " + rekisteriNumero + " probable reason: multiple dogs in reply");
        return null;
      }
      JSONObject dogJSON = haeKoiraVastausJSON.getJSONObject("Koira");
      info("Got non-empty result for id: " + rekisteriNumero);
      return dogJSON;
      
    } catch (JSONException e) {
      // A missing Envelope, Body, Vastaus, Tila or Viesti also ends here, because the get methods
      // throw JSONException for absent keys.
      warning("Not parsable as json: " + e.getMessage());
      return null;
    }
  }


  private boolean handleSegment(int segmentNum) {
    // Both bounds are inclusive and null means unbounded: minseg=2 and maxseg=3 handle only
    // segments 2 and 3.
    if (firstSegment != null && segmentNum < firstSegment) {
      return false;
    }
    if (lastSegment != null && lastSegment < segmentNum) {
      return false;
    }
    return true;
  }
  
  
  private void run() throws Exception {
    // Rounds up, so that a partial last chunk is counted as a segment: 2500 numbers make 2 + 1 = 3
    // segments, numbered 1 to 3.
    int numSegments = idList.size()/SEGMENTSZ + (idList.size()%SEGMENTSZ > 0 ? 1 : 0);
    int segmentNum = 0;
    boolean first = true;
    for (List<String> segment: ChunkwiseIterator.iterable(idList, SEGMENTSZ)) {
      ++segmentNum;
      if (!handleSegment(segmentNum)) {
        info("Not handling segment: " + segmentNum);
        continue;
      }
      info("Handling segment: " + segmentNum);
      initSegment(segmentNum);
      try {
        // Each handled segment writes its dogs to its own file, so a later run can redo chosen
        // segments with minseg and maxseg.
        PrintStream ps = OutputStreamManager.getPrintStream("result.segment." + segmentNum);
        for (int i=0; i<segment.size(); i++) {
          String rekisteriNumero = segment.get(i);
          dbgMsg("Segment " + segmentNum + "/" + numSegments + ": querying for dog " + (i+1) + "/" + segment.size() + ": <" + rekisteriNumero + ">");
          HttpURLConnection con = connect();
          writeRequest(con, rekisteriNumero);
          JSONObject dogJSON = readReply(con, rekisteriNumero);
          // Write to output file:
          if (dogJSON != null) {
            // The flag is kept across segments, so only the first dog of the whole run has no
            // leading ", ". Each later segment file therefore continues the one before it.
            if (!first) {
              ps.print(", "); // separator before every dog but the first
            } else {
              first = false; // the first dog written
            }
            ps.print("\"" + rekisteriNumero + "\": ");
            ps.println(dogJSON.toString(4));
          }
        }
        // The segment file is closed here so that its contents are complete before the combining
        // step reads it back by name.
        OutputStreamManager.closeAndUnregister("result.segment." + segmentNum);
      } catch (IOException e) {
        error("Failed to an IOException", e);
      } finally {
        // Only this segment's logs are closed; later messages go to the run's own logs again.
        OutputStreamManager.closeAndUnregister(baseName + ".log");
        OutputStreamManager.closeAndUnregister(baseName + ".warnings");
        this.baseName = "koiranet_update";
        this.infoStream = OutputStreamManager.getPrintStream(baseName + ".log");
        this.warningStream = OutputStreamManager.getPrintStream(baseName + ".warnings");
      }
    }
    
    // Combine all results and print the JSON reply.
    if (firstSegment == null && lastSegment == null) {
      info("--------------------------------------------------------------------------------");
      info("Combining results from individual segments...");
      IOUtils.setFastStdout();
      // Reached only without minseg and maxseg, when every segment file was written in this run.
      // Wrapping the concatenated lines in braces yields a single JSON object keyed by register
      // number.
      System.out.println("{");
      for (int i=1; i<=numSegments; i++) {
        info("Segment " + i + "...");
        List<String> lines = IOUtils.readLines("result.segment." + i);
        for (String line: lines) {
          System.out.println(line);  
        }
      }
      System.out.println("}");
      System.out.flush();
    } else {
      info("");
      info("Not combining results from individual segments!");
    }
  }
      
  private void run_nonsegmented() throws Exception {
    JSONObject resultJSON = new JSONObject(); 
    int count = 0;
    try {
      for (String rekisteriNumero: this.idList) {
        ++count;
        dbgMsg("Querying for dog " + count + "/" + this.idList.size() + ": <" + rekisteriNumero + ">");
        HttpURLConnection con = connect();
        writeRequest(con, rekisteriNumero);
        JSONObject dogJSON = readReply(con, rekisteriNumero);
        // With org.json, putting a null value removes the key, so dogs without a usable reply
        // leave no entry in the result.
        resultJSON.put(rekisteriNumero, dogJSON);
      }
      System.out.println(resultJSON.toString(4));
    } catch (IOException e) {
      error("Failed to an IOException", e);
    } finally {
      OutputStreamManager.closeStreams();
    }
  }
  
  private PrintStream infoStream;
  private PrintStream warningStream;          
  
  private void info(String msg) {
    System.err.println(msg);
    this.infoStream.println(msg);
  }

  private void warning(String warning) {
    System.err.println("WARNING: " + warning);
    // The warnings file gets the bare text, while the info log gets the same text with a WARNING
    // prefix.
    this.warningStream.println(warning);
    this.infoStream.println("WARNING: " + warning);
  }

  private void error(String msg) {
    System.err.println("ERROR: " + msg);
    this.warningStream.println("ERROR: " + msg);
    this.infoStream.println("ERROR: " + msg);
    // The process ends with status 1 after the message has gone to stderr and both log streams.
    System.exit(1);
  }

  private void error(String msg, Exception e) {
    System.err.println("ERROR: " + msg);
    e.printStackTrace();
    this.warningStream.println("ERROR: " + msg);
    this.infoStream.println("ERROR: " + msg);
    System.exit(1);
  }
  
  /**
   * @param argv the register numbers to query; if none are given, they are read from stdin.
   *             The options minseg and maxseg limit the handled segments.
   */
  public static void main(String[] argv) throws Exception {
    CmdLineArgs2 args = new CmdLineArgs2(argv);
    System.err.println("Arguments:\n" + args);
    List<String> idList = new ArrayList<String>();
    if (args.args.size() == 0) {
      // With no positional arguments, one register number per line is read from stdin.
      idList = IOUtils.readLines();
    } else {
      idList = args.args;
    }
    // A missing option gives null, which leaves that end of the segment range open.
    Integer firstSegment = args.getIntOpt("minseg");
    Integer lastSegment = args.getIntOpt("maxseg");
    KoiraNetSoapTestClient client = new KoiraNetSoapTestClient(idList, firstSegment, lastSegment);
    client.run();
  }


  private static void dbgMsg(String s) {
    // Goes only to stderr and never to the log files, so progress lines are not kept.
    System.err.println(s);
  }


  
}

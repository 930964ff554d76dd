/*
 * A stand-in for the KoiraNet SOAP web service, for runs and tests on this machine; it is not the
 * real service. It answers the two operations that the tools send, HaeKoira and
 * UudetTerveystulokset, from a JSON file of dogs in the local db's format (register number -> dog
 * record), and accepts only its own KOIRANET_USER and KOIRANET_PASSWD. Anything else gets HTTP 500
 * with a SOAP fault.
 *
 * Start: KOIRANET_USER=u KOIRANET_PASSWD=p java -cp 'target/lib/*' stubs/KoiraNetService.java PORT DOGFILE
 * It listens on 127.0.0.1 only (port 0 takes a free port) and prints the port it listens on.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KoiraNetService {
    private static JSONObject dogs;

    public static void main(String[] args) throws Exception {
        dogs = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", KoiraNetService::handle);
        server.start();
        System.out.println("KoiraNet stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            JSONObject body = XML.toJSONObject(request).getJSONObject("soap:Envelope").getJSONObject("soap:Body");
            String operation = body.has("HaeKoira") ? "HaeKoira" : "UudetTerveystulokset";
            if (!body.has(operation)) {
                throw new JSONException("Unknown operation");
            }
            JSONObject haku = body.getJSONObject(operation).getJSONObject("Haku");
            JSONObject vastaus;
            if (!isAuthorized(haku)) {
                vastaus = vastaus(1, "Virheellinen käyttäjätunnus tai salasana");
            } else if (operation.equals("HaeKoira")) {
                vastaus = haeKoira(haku);
            } else {
                vastaus = uudetTerveystulokset(haku);
            }
            reply = answer(operation, vastaus);
        } catch (JSONException e) {
            status = 500;
            reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + XML.escape(e.getMessage()) + "</faultstring></soap:Fault>");
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject haeKoira(JSONObject haku) throws JSONException {
        JSONObject vastaus = vastaus(0, "OK");
        // Without Koira, when the register number is unknown
        vastaus.putOpt("Koira", dogs.optJSONObject(haku.optString("Rekisterinumero")));
        return vastaus;
    }

    /**
     * The dogs with a health result dated from Alkupäivä to Loppupäivä, both included.
     */
    private static JSONObject uudetTerveystulokset(JSONObject haku) throws JSONException {
        String start = haku.optString("Alkupäivä");
        String end = haku.optString("Loppupäivä");
        JSONArray changed = new JSONArray();
        for (Iterator keys = dogs.keys(); keys.hasNext();) {
            String regNumber = (String) keys.next();
            Object results = dogs.getJSONObject(regNumber).opt("Terveystulokset");
            JSONArray arr = results instanceof JSONArray ? (JSONArray) results : new JSONArray().put(results);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject result = arr.optJSONObject(i);
                String date = result == null ? "" : result.optString("Päiväys");
                if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                    changed.put(regNumber);
                    break;
                }
            }
        }
        if (changed.length() == 0) {
            return vastaus(2, "Ei muuttuneita terveystietoja");
        }
        return vastaus(0, "OK").put("Rekisterinumero", changed);
    }

    private static boolean isAuthorized(JSONObject haku) {
        return Objects.equals(System.getenv("KOIRANET_USER"), haku.optString("Käyttäjätunnus"))
                && Objects.equals(System.getenv("KOIRANET_PASSWD"), haku.optString("Salasana"));
    }

    private static JSONObject vastaus(int tila, String viesti) throws JSONException {
        return new JSONObject().put("Tila", tila).put("Viesti", viesti);
    }

    private static String answer(String operation, JSONObject vastaus) throws JSONException {
        return envelope("<" + operation + "Response xmlns=\"http://www.kennelliitto.fi/KoirarekisteriWebService\">"
                + XML.toString(vastaus, "Vastaus") + "</" + operation + "Response>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }
}

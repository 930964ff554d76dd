/*
 * Posts the lines of a request file as a UTF-8 XML body to a fixed endpoint and prints the raw
 * response. It then tries to print the response again, converted to JSON with org.json's
 * XML.toJSONObject and indented four spaces.
 */
package util.test.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import util.IOUtils;

public class TestSoapClient {
  
  public static final String URL = "http://jalostus.kennelliitto.fi/ws/koirarekisteriwebservice.asmx";
  
  public static void main(String[] args) {
    
    // With no argument the tool prints usage and exits with status 1.
    if (args.length ==0) {
      System.out.println("Usage: java TestSoapClient requestfile");
      System.exit(1);
    }
    try {
      URL url = new URL(URL);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

      List<String> requestLines = IOUtils.readLines(args[0]);
      OutputStream out = con.getOutputStream();
      Writer wout = new OutputStreamWriter(out, "UTF-8");
      PrintWriter pw = new PrintWriter(wout);
      for (String s : requestLines) {
        // println ends each request line with the platform line separator.
        pw.println(s);
      }
      pw.flush();
      // The body must be complete before getInputStream sends the request and reads the reply.
      pw.close();
      
      InputStream in = con.getInputStream();
      String result = IOUtils.readStream(in);
      System.out.println(result);
      // A failed conversion is only reported on stderr, because the raw response has already been
      // printed.
      try {
        JSONObject json = XML.toJSONObject(result);
        System.out.println("As json:\n" + json.toString(4));
      } catch (JSONException e) {
        System.err.println("Not parsable as json: " + e.getMessage());
      }
    } catch (IOException e) {
      System.err.println(e);
    }
  }

}

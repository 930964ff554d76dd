/*
 * Reads the file named by the first argument, joins its lines with StringUtils.collectionToString
 * and writes that text to stdout.
 */
package util.test.soap;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import util.IOUtils;
import util.StringUtils;

public class TOUTF {
  
  public static void main(String[] args) throws Exception {
    List<String> requestLines = IOUtils.readLines(args[0]);
    String request = StringUtils.collectionToString(requestLines);
    
    // Java's UTF-16 encoder writes a byte-order mark before the text.
    Writer wout = new OutputStreamWriter(System.out, "UTF-16");
    wout.write(request);
    wout.flush();
    wout.close();
  }

}

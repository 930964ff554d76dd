/*
 * Source of dogs' JSON records by register number, and of the dogs changed between two dates.
 */
package util.test.soap;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public interface KoiraNetDB {
    JSONObject getDogJSON(String registerNumber) throws IOException;
    List<String> getChangedDogs(String beginDate, String endDate) throws IOException;
}

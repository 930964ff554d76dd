package util.converter;

import org.json.JSONObject;

/**
 * Gives the string value of one key of a JSONObject; an empty string when the key is missing.
 */
public class JSONObjectStringExtractor implements Converter<JSONObject, String> {
    private String key;

    public JSONObjectStringExtractor(String key) {
        this.key = key;
    }

    public String convert(JSONObject obj) {
        return obj.optString(key);
    }
}

/*
 * Holds a JSONObject for subclasses and renders it as key=value pairs.
 */
package util.test.soap;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class JSONObjectWrapper {
    protected JSONObject data;

    public JSONObjectWrapper(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        Iterator<String> keys = data.keys();
        StringBuffer buf = new StringBuffer();
        // The flag puts the " ;" separator only between pairs, so an empty object gives an empty
        // string and a single key gives no separator.
        boolean first = true;
        while (keys.hasNext()) {
            if (!first) {
                buf.append(" ;");
            } else {
                first = false;
            }
            String key = keys.next();
            Object val = data.opt(key);
            buf.append(key + "=" + val);
        }
        return buf.toString();
    }
}

package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StringUtils {

    /**
     * Joins the string forms of the elements, with sep between each two.
     */
    public static String collectionToString(Collection c, String sep) {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (Object o : c) {
            if (!first) {
                buf.append(sep);
            } else {
                first = false;
            }
            buf.append(o);
        }
        return buf.toString();
    }

    /**
     * One element a line.
     */
    public static String collectionToString(Collection c) {
        return collectionToString(c, "\n");
    }

    public static String listToString(List list, String sep) {
        return collectionToString(list, sep);
    }

    public static String arrayToString(Object[] arr, String sep) {
        return collectionToString(Arrays.asList(arr), sep);
    }

    /**
     * Each entry as key, keyValueSep and value; entries joined with entrySep.
     */
    public static String mapToString(Map map, String keyValueSep, String entrySep) {
        List<String> entries = new ArrayList<String>();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            entries.add(entry.getKey() + keyValueSep + entry.getValue());
        }
        return collectionToString(entries, entrySep);
    }

    /**
     * One "key=value" a line.
     */
    public static String mapToString(Map map) {
        return mapToString(map, "=", "\n");
    }
}

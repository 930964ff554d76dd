package util.collections;

import java.util.Collections;
import java.util.Set;

public class StringMultiMap extends MultiMap<String, String> {

    /**
     * The values of the key; an empty set when it has none.
     */
    public Set<String> getSet(String key) {
        Set<String> values = get(key);
        if (values == null) {
            return Collections.emptySet();
        }
        return values;
    }
}

/*
 * Maps every element of a collection through a Converter into a new ArrayList, one output per
 * input, in the collection's iteration order.
 */
package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import util.converter.Converter;

public class ConversionUtils {

    /**
     * Converts each element, keeping the order of the collection.
     */
    public static <S, T> List<T> convert(Collection<? extends S> c, Converter<S, T> converter) {
        // Presized to the input count; an empty collection yields an empty list.
        List<T> result = new ArrayList<T>(c.size());
        for (S obj : c) {
            result.add(converter.convert(obj));
        }
        return result;
    }
}

package util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {

    public static <T> LinkedHashSet<T> makeLinkedHashSet(T[] arr) {
        return new LinkedHashSet<T>(Arrays.asList(arr));
    }

    /**
     * The elements of set1 that are also in set2, in the iteration order of set1.
     */
    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2) {
        LinkedHashSet<T> result = new LinkedHashSet<T>(set1);
        result.retainAll(set2);
        return result;
    }

    public static <T> T findLargest(Collection<T> c, Comparator<? super T> comparator) {
        return Collections.max(c, comparator);
    }

    /**
     * True when all objects equal the first one; also for an empty collection.
     */
    public static boolean areAllObjectsEqual(Collection c) {
        return new LinkedHashSet(c).size() <= 1;
    }
}

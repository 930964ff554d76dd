/*
 * Orders lists element by element as Comparables and returns the first nonzero comparison; when
 * one list is a prefix of the other, the shorter sorts first, e.g. [1,2] before [1,2,3].
 */
package util.comparator;

import java.util.Comparator;
import java.util.List;

public class ListComparator implements Comparator {

    public int compare(Object o1, Object o2) {

        List l1 = (List) o1;
        List l2 = (List) o2;
        int numElems = Math.min(l1.size(), l2.size());

        for (int i = 0; i < numElems; i++) {
            Comparable e1 = (Comparable) l1.get(i);
            Comparable e2 = (Comparable) l2.get(i);
            int cmp = e1.compareTo(e2);
            if (cmp != 0) {
                return cmp;
            }
        }
        return (l1.size() - l2.size());
    }
}

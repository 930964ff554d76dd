/*
 * Prints each line present in both of two text files named by the first two arguments, after
 * duplicates inside each file have been removed.
 */
package util.test.soap;

import java.util.LinkedHashSet;
import java.util.Set;

import util.CollectionUtils;
import util.IOUtils;

public class Intersect {
    public static void main(String[] args) throws Exception {
        String file1 = args[0];
        String file2 = args[1];

        // LinkedHashSet drops repeated lines while keeping first-seen order.
        Set<String> set1 = new LinkedHashSet<String>(IOUtils.readLines(file1));
        Set<String> set2 = new LinkedHashSet<String>(IOUtils.readLines(file2));

        Set<String> intersection = CollectionUtils.intersection(set1, set2);

        for (String s : intersection) {
            System.out.println(s);
        }
    }
}

/*
 * Drops the first whitespace-separated word of a file name and rejoins the remaining words with
 * single spaces, so "01  Song.mp3" gives "Song.mp3".
 */
package util.mp3;

import java.util.ArrayList;
import java.util.Arrays;

import util.StringUtils;
import util.converter.Converter;

public class TestFileNameConverter implements Converter<String, String> {

    public String convert(String fileName) {
        String[] tokens = fileName.split("\\s+");
        ArrayList<String> tokenList = new ArrayList<String>(Arrays.asList(tokens));
        tokenList.remove(0);
        String newName = StringUtils.collectionToString(tokenList, " ");
        return newName;
    }
}

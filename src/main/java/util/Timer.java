/*
 * Keeps named start times in one static map; endTiming turns a name's start into elapsed
 * milliseconds in a second map, which logToStdErr prints in the order names first ended. Call
 * startTiming before endTiming for each name.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures named stretches of time.
 */
public class Timer {
    private static Map<String, Long> sStarts = new LinkedHashMap<String, Long>();
    private static Map<String, Long> sElapsed = new LinkedHashMap<String, Long>();

    public static void startTiming(String name) {
        sStarts.put(name, System.currentTimeMillis());
    }

    public static void endTiming(String name) {
        // Removing the start means a repeated endTiming without a new start, or an unknown name,
        // changes nothing.
        Long start = sStarts.remove(name);
        if (start != null) {
            sElapsed.put(name, System.currentTimeMillis() - start);
        }
    }

    /**
     * Prints each ended timing with its elapsed time.
     */
    public static void logToStdErr() {
        for (Map.Entry<String, Long> entry : sElapsed.entrySet()) {
            System.err.println("Timing: " + entry.getKey() + ": " + entry.getValue() + " ms");
        }
    }
}

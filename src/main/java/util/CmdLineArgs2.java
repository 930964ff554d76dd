package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line arguments: options written as --name=value, and the other arguments in order.
 */
public class CmdLineArgs2 {
    private Map<String, String> opts = new LinkedHashMap<String, String>();
    /**
     * The arguments that are not options.
     */
    public List<String> args = new ArrayList<String>();

    public CmdLineArgs2(String[] argv) throws IllegalArgumentsException {
        for (String arg : argv) {
            if (arg.startsWith("--")) {
                int i = arg.indexOf('=');
                if (i == -1) {
                    throw new IllegalArgumentsException("Option without a value: " + arg);
                }
                opts.put(arg.substring(2, i), arg.substring(i + 1));
            } else {
                args.add(arg);
            }
        }
    }

    /**
     * The value of the option, or null when it was not given.
     */
    public String getOpt(String name) {
        return opts.get(name);
    }

    public Integer getIntOpt(String name) {
        String val = getOpt(name);
        return val == null ? null : Integer.valueOf(val);
    }

    public List<String> getNonOptArgs() {
        return args;
    }

    public int getNumArgs() {
        return args.size();
    }

    /**
     * Removes and returns the first argument that is not an option.
     */
    public String shift() {
        return args.remove(0);
    }

    public String toString() {
        return "Options: " + StringUtils.mapToString(opts, "=", ", ") + "\nArguments: "
                + StringUtils.listToString(args, " ");
    }

    public static class IllegalArgumentsException extends Exception {
        public IllegalArgumentsException(String msg) {
            super(msg);
        }
    }
}

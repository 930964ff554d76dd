/*
 * Checks that CmdLineArgs2 keeps --name=value options apart from positional arguments, cuts an
 * option only at its first '=', returns null for absent options and rejects an option that has no
 * '='.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class CmdLineArgs2Test {

    @Test
    public void optionsAndOtherArgumentsAreApart() throws Exception {
        CmdLineArgs2 args = new CmdLineArgs2(new String[] { "--start_date=2020-01-01", "list_changed", "--minseg=3",
                "--expr=a=b", "2020-12-31" });
        assertEquals("2020-01-01", args.getOpt("start_date"));
        assertEquals(Integer.valueOf(3), args.getIntOpt("minseg"));
        // indexOf finds the first '=', so the value keeps the later one.
        assertEquals("a=b", args.getOpt("expr"));
        assertNull(args.getOpt("maxseg"));
        assertNull(args.getIntOpt("maxseg"));
        assertEquals(2, args.getNumArgs());
        // shift takes the first positional argument, leaving the second one alone.
        assertEquals("list_changed", args.shift());
        assertEquals(List.of("2020-12-31"), args.getNonOptArgs());
    }

    @Test(expected = CmdLineArgs2.IllegalArgumentsException.class)
    public void optionWithoutValueIsIllegal() throws Exception {
        new CmdLineArgs2(new String[] { "get_all", "--dbfile" });
    }
}

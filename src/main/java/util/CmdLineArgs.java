package util;

/**
 * The command line arguments that matrix operations get; parsed as CmdLineArgs2 does.
 */
public class CmdLineArgs extends CmdLineArgs2 {

    public CmdLineArgs(String[] argv) throws IllegalArgumentsException {
        super(argv);
    }
}

package util.matrix.cmdline;

/**
 * This is marker interface for command line matrix operations.
 */
public interface CmdLineOperation {
}

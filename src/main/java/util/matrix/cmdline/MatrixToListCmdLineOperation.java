package util.matrix.cmdline;

import java.util.List;

import util.CmdLineArgs;
import util.Matrix;

/**
 * Base for command line operations that turn a matrix and arguments into a list.
 */
public abstract class MatrixToListCmdLineOperation implements CmdLineOperation {

    /**
     * List calculate(Matrix m, CmdLineArgs args)
     * <p/>
     * This is the method you must implement in order to create new
     * instances of this class.
     */
    public abstract List calculate(Matrix m, CmdLineArgs args);
}

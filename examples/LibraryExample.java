/*
 * Uses the library pieces: sorts lists with ListComparator, converts a file name with
 * TestFileNameConverter and runs a MatrixToListCmdLineOperation on a Matrix.
 *
 * Run: java -cp 'target/classes:target/lib/*' examples/LibraryExample.java [--col=N]
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.CmdLineArgs;
import util.Matrix;
import util.comparator.ListComparator;
import util.matrix.cmdline.MatrixToListCmdLineOperation;
import util.mp3.TestFileNameConverter;

public class LibraryExample {

    /**
     * Lists the values of the column that --col names (the first one by default).
     */
    static class ColumnOperation extends MatrixToListCmdLineOperation {
        public List calculate(Matrix m, CmdLineArgs args) {
            Integer col = args.getIntOpt("col");
            List<Double> result = new ArrayList<Double>();
            for (int row = 0; row < m.getNumRows(); row++) {
                result.add(m.get(row, col == null ? 0 : col));
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] argv) throws Exception {
        List<List<Integer>> lists = new ArrayList<List<Integer>>(Arrays.asList(
                Arrays.asList(2, 1), Arrays.asList(1, 5, 0), Arrays.asList(1, 5), Arrays.asList(1, 2)));
        Collections.sort(lists, new ListComparator());
        System.out.println("Sorted lists: " + lists);

        System.out.println("File name: " + new TestFileNameConverter().convert("01 Hound Dog.mp3"));

        Matrix m = new Matrix(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } });
        System.out.println("Column: " + new ColumnOperation().calculate(m, new CmdLineArgs(argv)));
    }
}

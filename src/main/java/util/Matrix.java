package util;

/**
 * A matrix of numbers, built from its rows.
 */
public class Matrix {
    private double[][] rows;

    public Matrix(double[][] rows) {
        this.rows = rows;
    }

    public int getNumRows() {
        return rows.length;
    }

    public int getNumCols() {
        return rows.length == 0 ? 0 : rows[0].length;
    }

    public double get(int row, int col) {
        return rows[row][col];
    }
}

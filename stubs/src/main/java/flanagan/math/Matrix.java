/*
 * Stand-in for Michael Flanagan's Java library (flanagan.math.Matrix), which no package registry
 * serves: only the members that the project calls, computed by commons-math3.
 */
package flanagan.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

public class Matrix
{
    private final RealMatrix matrix;

    public Matrix(double[][] array)
    {
        this(new Array2DRowRealMatrix(array));
    }

    private Matrix(RealMatrix matrix)
    {
        this.matrix = matrix;
    }

    /** Inverse of a square matrix; a singular matrix throws. */
    public Matrix inverse()
    {
        return new Matrix(new LUDecomposition(matrix).getSolver().getInverse());
    }

    public Matrix times(Matrix other)
    {
        return new Matrix(matrix.multiply(other.matrix));
    }

    public double[][] getArrayCopy()
    {
        return matrix.getData();
    }
}

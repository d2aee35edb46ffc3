package com.obvozo.utility;

/**
 * 3x3 matrix of doubles, stored row by row. Every method returns a new object and leaves its
 * operands unchanged, so instances can be shared and cached.
 */
public class TriMatrix
{
    private final double[] m;

    public TriMatrix(double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22)
    {
        m = new double[] {m00, m01, m02, m10, m11, m12, m20, m21, m22};
    }

    /**
     * The diagonal matrix with d0, d1, d2 on its diagonal.
     */
    public TriMatrix(double d0, double d1, double d2)
    {
        this(d0, 0.0, 0.0, 0.0, d1, 0.0, 0.0, 0.0, d2);
    }

    public TriMatrix invert()
    {
        // cofactors of the first row give the determinant, the full adjugate divided by it the inverse
        double c00 = m[4] * m[8] - m[5] * m[7];
        double c01 = m[5] * m[6] - m[3] * m[8];
        double c02 = m[3] * m[7] - m[4] * m[6];
        double det = m[0] * c00 + m[1] * c01 + m[2] * c02;
        if (0.0 == det)
            throw new ArithmeticException("matrix is singular");

        return new TriMatrix(c00 / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
                             c01 / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
                             c02 / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det);
    }

    /**
     * this x matrix
     */
    public TriMatrix multiply(TriMatrix matrix)
    {
        double[] r = new double[9];
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                r[row * 3 + column] = m[row * 3] * matrix.m[column] + m[row * 3 + 1] * matrix.m[3 + column] + m[row * 3 + 2] * matrix.m[6 + column];
        return new TriMatrix(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
    }

    /**
     * this x column vector (x, y, z)
     */
    public double[] multiply(double x, double y, double z)
    {
        return new double[] {multiplyByRow(0, x, y, z), multiplyByRow(1, x, y, z), multiplyByRow(2, x, y, z)};
    }

    public double[] multiply(double[] vector)
    {
        return multiply(vector[0], vector[1], vector[2]);
    }

    public float[] multiply(float[] vector)
    {
        double[] r = multiply(vector[0], vector[1], vector[2]);
        return new float[] {(float)r[0], (float)r[1], (float)r[2]};
    }

    /**
     * The dot product of one row with the vector.
     */
    public double multiplyByRow(int row, double[] vector)
    {
        return multiplyByRow(row, vector[0], vector[1], vector[2]);
    }

    private double multiplyByRow(int row, double x, double y, double z)
    {
        return m[row * 3] * x + m[row * 3 + 1] * y + m[row * 3 + 2] * z;
    }

    public double[] getRow(int row)
    {
        return new double[] {m[row * 3], m[row * 3 + 1], m[row * 3 + 2]};
    }
}

/*
 * Static helpers for 3×3 float matrices held in plain nine-element arrays in column-major order:
 * set takes entries row by row and stores them column by column, so m[0..2] is the first column.
 * Most methods write into the array passed first and return it, which lets calls chain.
 * getNormalMatrix chains this way: it copies the upper-left block of a 4×4 array, inverts it in
 * place and transposes it.
 */
package com.pelmerio.bricks3dengine.math;

public abstract class Matrix3 {

    /**
     * One shared array; any caller that writes into it changes it for every other user.
     */
    public static final float[] zero = setZero(getInstance());

    public static float[] getInstance() {
        return identity(new float[9]);
    }

    /**
     * Example: set(m, 1,2,3, 4,5,6, 7,8,9) leaves m = {1,4,7, 2,5,8, 3,6,9}.
     */
    public static float[] set(float[] m, float n11, float n12, float n13, float n21, float n22, float n23, float n31, float n32, float n33) {
        m[0] = n11;
        m[1] = n21;
        m[2] = n31;
        m[3] = n12;
        m[4] = n22;
        m[5] = n32;
        m[6] = n13;
        m[7] = n23;
        m[8] = n33;
        return m;
    }

    public static float[] getNormalMatrix(float[] m, float[] matrix4) {
        // inverse gets m as both target and source, which works because it copies all nine inputs
        // to locals before writing.
        return transpose(inverse(setFromMatrix4(m, matrix4), m));
    }

    public static void copy(float[] from, float[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    public static float[] identity(float[] m) {
        return set(m, 1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    public static float[] setZero(float[] m) {
        return set(m, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static float[] setRotationFromQuaternion(float[] m, Quaternion q) {
        float x = q.x;
        float y = q.y;
        float z = q.z;
        float w = q.w;
        // Doubling once up front gives the 2xy, 2wz and similar terms of the rotation formula
        // without extra multiplies; the 1 - (…) diagonal assumes a unit quaternion.
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;

        m[0] = 1 - (yy + zz);
        m[1] = xy - wz;
        m[2] = xz + wy;
        m[3] = xy + wz;
        m[4] = 1 - (xx + zz);
        m[5] = yz - wx;
        m[6] = xz - wy;
        m[7] = yz + wx;
        m[8] = 1 - (xx + yy);

        return m;
    }

    /**
     * Builds the adjugate from the nine entries of the second argument and expands the determinant
     * along its first column with cofactors t11, t12, t13. Inputs are copied first, so m may be
     * the same array.
     */
    public static float[] inverse(float[] m, float[] matrix4) {
        float n11 = matrix4[0], n21 = matrix4[1], n31 = matrix4[2],
                n12 = matrix4[3], n22 = matrix4[4], n32 = matrix4[5],
                n13 = matrix4[6], n23 = matrix4[7], n33 = matrix4[8],
                t11 = n33 * n22 - n32 * n23,
                t12 = n32 * n13 - n33 * n12,
                t13 = n23 * n12 - n22 * n13,
                det = n11 * t11 + n21 * t12 + n31 * t13;

        // A singular input returns identity instead of dividing by zero; a tiny nonzero
        // determinant still divides and can give very large entries.
        if (det == 0) return identity(m);
        float detInv = 1f / det;
        m[0] = t11;
        m[1] = n31 * n23 - n33 * n21;
        m[2] = n32 * n21 - n31 * n22;
        m[3] = t12;
        m[4] = n33 * n11 - n31 * n13;
        m[5] = n31 * n12 - n32 * n11;
        m[6] = t13;
        m[7] = n21 * n13 - n23 * n11;
        m[8] = n22 * n11 - n21 * n12;

        return multiply(m, detInv);
    }

    public static float[] multiply(float[] m, float s) {
        m[0] *= s;
        m[3] *= s;
        m[6] *= s;
        m[1] *= s;
        m[4] *= s;
        m[7] *= s;
        m[2] *= s;
        m[5] *= s;
        m[8] *= s;
        return m;
    }

    /**
     * Swaps the three off-diagonal pairs in place; the diagonal stays put.
     */
    public static float[] transpose(float[] matrix) {
        float tmp;
        tmp = matrix[1];
        matrix[1] = matrix[3];
        matrix[3] = tmp;
        tmp = matrix[2];
        matrix[2] = matrix[6];
        matrix[6] = tmp;
        tmp = matrix[5];
        matrix[5] = matrix[7];
        matrix[7] = tmp;
        return matrix;
    }

    /**
     * Reads matrix while writing m, so the two must be different arrays; the one-argument overload
     * covers the in-place case.
     */
    public static float[] transpose(float[] matrix, float[] m) {
        m[0] = matrix[0];
        m[1] = matrix[3];
        m[2] = matrix[6];
        m[3] = matrix[1];
        m[4] = matrix[4];
        m[5] = matrix[7];
        m[6] = matrix[2];
        m[7] = matrix[5];
        m[8] = matrix[8];
        return m;
    }

    public static float[] setFromMatrix4(float[] m, float[] matrix4) {
        // In a column-major 4×4, indices 0, 4, 8 hold the first row's first three entries, so this
        // copies the upper-left 3×3 block and drops translation.
        return set(m, matrix4[0], matrix4[4], matrix4[8], matrix4[1], matrix4[5], matrix4[9], matrix4[2], matrix4[6], matrix4[10]);
    }

    /**
     * length counts floats, not vectors: 9 floats from offset means three xyz triples, each
     * transformed and normalized back into place.
     */
    public static void applyNormalMatrix(float[] m, float[] array, int offset, int length) {
        Vector3 v1 = new Vector3();
        for (int i = 0; i < length; i += 3, offset += 3) {
            v1.fromArray(array, offset)
                    .applyMatrix3(m)
                    .normalize()
                    .toArray(array, offset);
        }
    }

    /**
     * In set's row/column labels this yields b·a, e.g. m11 = Σk b1k·ak1. All inputs are copied
     * first, so m may alias a or b.
     */
    public static float[] multiplyMatrices(float[] m, float[] a, float[] b) {
        float a11 = a[0], a12 = a[3], a13 = a[6];
        float a21 = a[1], a22 = a[4], a23 = a[7];
        float a31 = a[2], a32 = a[5], a33 = a[8];

        float b11 = b[0], b12 = b[3], b13 = b[6];
        float b21 = b[1], b22 = b[4], b23 = b[7];
        float b31 = b[2], b32 = b[5], b33 = b[8];

        m[0] = a11 * b11 + a21 * b12 + a31 * b13;
        m[3] = a12 * b11 + a22 * b12 + a32 * b13;
        m[6] = a13 * b11 + a23 * b12 + a33 * b13;

        m[1] = a11 * b21 + a21 * b22 + a31 * b23;
        m[4] = a12 * b21 + a22 * b22 + a32 * b23;
        m[7] = a13 * b21 + a23 * b22 + a33 * b23;

        m[2] = a11 * b31 + a21 * b32 + a31 * b33;
        m[5] = a12 * b31 + a22 * b32 + a32 * b33;
        m[8] = a13 * b31 + a23 * b32 + a33 * b33;

        return m;
    }

    /**
     * Scales row i by the i-th component of v, the same as diag(v)·m.
     */
    public static float[] multiply(float[] m, Vector3 v) {
        m[0] *= v.x;
        m[1] *= v.y;
        m[2] *= v.z;
        m[3] *= v.x;
        m[4] *= v.y;
        m[5] *= v.z;
        m[6] *= v.x;
        m[7] *= v.y;
        m[8] *= v.z;
        return m;
    }

    /**
     * Dots v with each stored column, giving the transpose of m times v; components are copied
     * first, so result may be v.
     */
    public static void multiplyVector(float[] m, Vector3 v, Vector3 result) {
        float x = v.x;
        float y = v.y;
        float z = v.z;
        result.x = m[0] * x + m[1] * y + m[2] * z;
        result.y = m[3] * x + m[4] * y + m[5] * z;
        result.z = m[6] * x + m[7] * y + m[8] * z;
    }

    /**
     * Adds s times the same transposed product used by multiplyVector into result, accumulating
     * rather than overwriting.
     */
    public static void integrate(float[] m, float s, Vector3 angularMomentum, Vector3 result) {
        float x = angularMomentum.x;
        float y = angularMomentum.y;
        float z = angularMomentum.z;
        result.x += (m[0] * x + m[1] * y + m[2] * z) * s;
        result.y += (m[3] * x + m[4] * y + m[5] * z) * s;
        result.z += (m[6] * x + m[7] * y + m[8] * z) * s;
    }
}

/*
 * Static helpers for 4x4 transforms kept in caller-owned float[16] arrays, where the element at
 * row r and column c sits at index c * 4 + r. Almost every method writes into its first argument m
 * and returns it, so calls chain without allocating matrices. compose and decompose convert
 * between a matrix and the position, quaternion and scale held by Vector3 and Quaternion. lookAt
 * builds the rotation that Quaternion.lookAt converts. The class is abstract and holds no state.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * 4x4 matrices stored as float[16] in column-major order, as OpenGL uses them.
 */
public abstract class Matrix4 {

    /**
     * Each call allocates a new array holding the identity.
     */
    public static float[] getInstance() {
        return identity(new float[16]);
    }

    // Arguments in row-major order
    public static float[] set(float[] m, float n11, float n12, float n13, float n14, float n21, float n22, float n23,
                              float n24, float n31, float n32, float n33, float n34, float n41, float n42, float n43,
                              float n44) {
        // Example: n12, row 1 column 2, lands at index 4, the first element of the second column.
        m[0] = n11;
        m[4] = n12;
        m[8] = n13;
        m[12] = n14;
        m[1] = n21;
        m[5] = n22;
        m[9] = n23;
        m[13] = n24;
        m[2] = n31;
        m[6] = n32;
        m[10] = n33;
        m[14] = n34;
        m[3] = n41;
        m[7] = n42;
        m[11] = n43;
        m[15] = n44;
        return m;
    }

    public static float[] identity(float[] m) {
        return set(m, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    /**
     * Both arrays need at least 16 elements.
     */
    public static void copy(float[] from, float[] to) {
        System.arraycopy(from, 0, to, 0, 16);
    }

    /**
     * array needs at least offset + 16 elements.
     */
    public static float[] toArray(float[] m, float[] array, int offset) {
        System.arraycopy(m, 0, array, offset, 16);
        return array;
    }

    // m = a * b
    public static float[] multiplyMatrices(float[] m, float[] a, float[] b) {
        // All of a and b is read into locals before any write, so m may be the same array as a or
        // b, as in multiplyMatrices(m, m, b).
        float a11 = a[0], a12 = a[4], a13 = a[8], a14 = a[12];
        float a21 = a[1], a22 = a[5], a23 = a[9], a24 = a[13];
        float a31 = a[2], a32 = a[6], a33 = a[10], a34 = a[14];
        float a41 = a[3], a42 = a[7], a43 = a[11], a44 = a[15];

        float b11 = b[0], b12 = b[4], b13 = b[8], b14 = b[12];
        float b21 = b[1], b22 = b[5], b23 = b[9], b24 = b[13];
        float b31 = b[2], b32 = b[6], b33 = b[10], b34 = b[14];
        float b41 = b[3], b42 = b[7], b43 = b[11], b44 = b[15];

        m[0] = a11 * b11 + a12 * b21 + a13 * b31 + a14 * b41;
        m[4] = a11 * b12 + a12 * b22 + a13 * b32 + a14 * b42;
        m[8] = a11 * b13 + a12 * b23 + a13 * b33 + a14 * b43;
        m[12] = a11 * b14 + a12 * b24 + a13 * b34 + a14 * b44;

        m[1] = a21 * b11 + a22 * b21 + a23 * b31 + a24 * b41;
        m[5] = a21 * b12 + a22 * b22 + a23 * b32 + a24 * b42;
        m[9] = a21 * b13 + a22 * b23 + a23 * b33 + a24 * b43;
        m[13] = a21 * b14 + a22 * b24 + a23 * b34 + a24 * b44;

        m[2] = a31 * b11 + a32 * b21 + a33 * b31 + a34 * b41;
        m[6] = a31 * b12 + a32 * b22 + a33 * b32 + a34 * b42;
        m[10] = a31 * b13 + a32 * b23 + a33 * b33 + a34 * b43;
        m[14] = a31 * b14 + a32 * b24 + a33 * b34 + a34 * b44;

        m[3] = a41 * b11 + a42 * b21 + a43 * b31 + a44 * b41;
        m[7] = a41 * b12 + a42 * b22 + a43 * b32 + a44 * b42;
        m[11] = a41 * b13 + a42 * b23 + a43 * b33 + a44 * b43;
        m[15] = a41 * b14 + a42 * b24 + a43 * b34 + a44 * b44;

        return m;
    }

    // m = inverse(matrix), identity when matrix is singular
    public static float[] inverse(float[] m, float[] matrix) {
        // t11..t14 are the cofactors of the first column, so det is expanded along that column and
        // reused for the first row of the result; every entry is a cofactor divided by det. Inputs
        // are copied first, so m may be matrix itself.
        float n11 = matrix[0], n21 = matrix[1], n31 = matrix[2], n41 = matrix[3],
                n12 = matrix[4], n22 = matrix[5], n32 = matrix[6], n42 = matrix[7],
                n13 = matrix[8], n23 = matrix[9], n33 = matrix[10], n43 = matrix[11],
                n14 = matrix[12], n24 = matrix[13], n34 = matrix[14], n44 = matrix[15],

                t11 = n23 * n34 * n42 - n24 * n33 * n42 + n24 * n32 * n43 - n22 * n34 * n43 - n23 * n32 * n44 + n22 * n33 * n44,
                t12 = n14 * n33 * n42 - n13 * n34 * n42 - n14 * n32 * n43 + n12 * n34 * n43 + n13 * n32 * n44 - n12 * n33 * n44,
                t13 = n13 * n24 * n42 - n14 * n23 * n42 + n14 * n22 * n43 - n12 * n24 * n43 - n13 * n22 * n44 + n12 * n23 * n44,
                t14 = n14 * n23 * n32 - n13 * n24 * n32 - n14 * n22 * n33 + n12 * n24 * n33 + n13 * n22 * n34 - n12 * n23 * n34;

        float det = n11 * t11 + n21 * t12 + n31 * t13 + n41 * t14;

        // Only an exact zero determinant counts as singular; a nearly singular matrix still
        // inverts, with very large entries.
        if (det == 0) return identity(m);

        float detInv = 1 / det;

        m[0] = t11 * detInv;
        m[1] = (n24 * n33 * n41 - n23 * n34 * n41 - n24 * n31 * n43 + n21 * n34 * n43 + n23 * n31 * n44 - n21 * n33 * n44) * detInv;
        m[2] = (n22 * n34 * n41 - n24 * n32 * n41 + n24 * n31 * n42 - n21 * n34 * n42 - n22 * n31 * n44 + n21 * n32 * n44) * detInv;
        m[3] = (n23 * n32 * n41 - n22 * n33 * n41 - n23 * n31 * n42 + n21 * n33 * n42 + n22 * n31 * n43 - n21 * n32 * n43) * detInv;

        m[4] = t12 * detInv;
        m[5] = (n13 * n34 * n41 - n14 * n33 * n41 + n14 * n31 * n43 - n11 * n34 * n43 - n13 * n31 * n44 + n11 * n33 * n44) * detInv;
        m[6] = (n14 * n32 * n41 - n12 * n34 * n41 - n14 * n31 * n42 + n11 * n34 * n42 + n12 * n31 * n44 - n11 * n32 * n44) * detInv;
        m[7] = (n12 * n33 * n41 - n13 * n32 * n41 + n13 * n31 * n42 - n11 * n33 * n42 - n12 * n31 * n43 + n11 * n32 * n43) * detInv;

        m[8] = t13 * detInv;
        m[9] = (n14 * n23 * n41 - n13 * n24 * n41 - n14 * n21 * n43 + n11 * n24 * n43 + n13 * n21 * n44 - n11 * n23 * n44) * detInv;
        m[10] = (n12 * n24 * n41 - n14 * n22 * n41 + n14 * n21 * n42 - n11 * n24 * n42 - n12 * n21 * n44 + n11 * n22 * n44) * detInv;
        m[11] = (n13 * n22 * n41 - n12 * n23 * n41 - n13 * n21 * n42 + n11 * n23 * n42 + n12 * n21 * n43 - n11 * n22 * n43) * detInv;

        m[12] = t14 * detInv;
        m[13] = (n13 * n24 * n31 - n14 * n23 * n31 + n14 * n21 * n33 - n11 * n24 * n33 - n13 * n21 * n34 + n11 * n23 * n34) * detInv;
        m[14] = (n14 * n22 * n31 - n12 * n24 * n31 - n14 * n21 * n32 + n11 * n24 * n32 + n12 * n21 * n34 - n11 * n22 * n34) * detInv;
        m[15] = (n12 * n23 * n31 - n13 * n22 * n31 + n13 * n21 * n32 - n11 * n23 * n32 - n12 * n21 * n33 + n11 * n22 * n33) * detInv;

        return m;
    }

    // m = m * translation
    public static float[] translate(float[] m, float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            // The translation column gains m * (x, y, z, 0), so the offset is taken along m's own
            // axes. Example: after scale(m, 2, 2, 2) on the identity, translate(m, 1, 0, 0) sets
            // m[12] to 2.
            m[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z;
        }
        return m;
    }

    // m = m * scale
    public static float[] scale(float[] m, float x, float y, float z) {
        for (int i = 0; i < 4; i++) {
            // Scales whole columns, row 4 included, which is m * diag(x, y, z, 1).
            m[i] *= x;
            m[4 + i] *= y;
            m[8 + i] *= z;
        }
        return m;
    }

    public static float getMaxScale(float[] m) {
        // The lengths of the first three columns are the axis scales; only the largest squared
        // value is rooted, so makeScale(m, 2, 3, 1) gives 3.
        float scaleXSq = m[0] * m[0] + m[1] * m[1] + m[2] * m[2];
        float scaleYSq = m[4] * m[4] + m[5] * m[5] + m[6] * m[6];
        float scaleZSq = m[8] * m[8] + m[9] * m[9] + m[10] * m[10];

        return (float) Math.sqrt(Math.max(scaleXSq, Math.max(scaleYSq, scaleZSq)));
    }

    public static float[] makeTranslation(float[] m, float x, float y, float z) {
        return set(m, 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
    }

    public static float[] makeScale(float[] m, float x, float y, float z) {
        return set(m, x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
    }

    /**
     * These rotations are right-handed: with theta pi/2, makeRotationX turns +Y into +Z,
     * makeRotationY turns +Z into +X and makeRotationZ turns +X into +Y.
     */
    public static float[] makeRotationX(float[] m, float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        return set(m, 1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1);
    }

    public static float[] makeRotationY(float[] m, float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        return set(m, c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1);
    }

    public static float[] makeRotationZ(float[] m, float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        return set(m, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    // m = translation * rotation * scale
    public static float[] compose(float[] m, Vector3 position, Quaternion q, Vector3 scale) {
        // This is the rotation matrix of q, which must have unit length, with each column scaled.
        // x2, y2 and z2 double the components, so xx..wz already hold the factor 2 of the
        // formulas. Example: the identity quaternion with scale (2, 2, 2) gives a diagonal of 2.
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        float sx = scale.x, sy = scale.y, sz = scale.z;

        m[0] = (1 - (yy + zz)) * sx;
        m[1] = (xy + wz) * sx;
        m[2] = (xz - wy) * sx;
        m[3] = 0;

        m[4] = (xy - wz) * sy;
        m[5] = (1 - (xx + zz)) * sy;
        m[6] = (yz + wx) * sy;
        m[7] = 0;

        m[8] = (xz + wy) * sz;
        m[9] = (yz - wx) * sz;
        m[10] = (1 - (xx + yy)) * sz;
        m[11] = 0;

        m[12] = position.x;
        m[13] = position.y;
        m[14] = position.z;
        m[15] = 1;

        return m;
    }

    public static void decompose(float[] m, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // Column lengths are never negative, so a mirroring matrix, one whose upper 3x3 has a
        // negative determinant, is represented by negating sx alone.
        float sx = (float) Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        float sy = (float) Math.sqrt(m[4] * m[4] + m[5] * m[5] + m[6] * m[6]);
        float sz = (float) Math.sqrt(m[8] * m[8] + m[9] * m[9] + m[10] * m[10]);

        // if determinant is negative, we need to invert one scale
        float det = m[0] * (m[5] * m[10] - m[9] * m[6]) - m[4] * (m[1] * m[10] - m[9] * m[2])
                + m[8] * (m[1] * m[6] - m[5] * m[2]);
        if (det < 0) sx = -sx;

        position.set(m[12], m[13], m[14]);

        // The scale is divided out of a copy, leaving m unchanged, because setFromRotationMatrix
        // expects an unscaled rotation; a zero-length axis gives infinite or NaN entries.
        float[] rotation = m.clone();
        float invSX = 1 / sx, invSY = 1 / sy, invSZ = 1 / sz;
        for (int i = 0; i < 3; i++) {
            rotation[i] *= invSX;
            rotation[4 + i] *= invSY;
            rotation[8 + i] *= invSZ;
        }
        quaternion.setFromRotationMatrix(rotation);

        scale.set(sx, sy, sz);
    }

    // m = rotation part of source (unscaled), no translation
    public static float[] extractRotation(float[] m, float[] source) {
        // Each of the first three columns is divided by its length, and the translation and row 4
        // take identity values.
        float scaleX = 1 / (float) Math.sqrt(source[0] * source[0] + source[1] * source[1] + source[2] * source[2]);
        float scaleY = 1 / (float) Math.sqrt(source[4] * source[4] + source[5] * source[5] + source[6] * source[6]);
        float scaleZ = 1 / (float) Math.sqrt(source[8] * source[8] + source[9] * source[9] + source[10] * source[10]);

        return set(m, source[0] * scaleX, source[4] * scaleY, source[8] * scaleZ, 0,
                source[1] * scaleX, source[5] * scaleY, source[9] * scaleZ, 0,
                source[2] * scaleX, source[6] * scaleY, source[10] * scaleZ, 0,
                0, 0, 0, 1);
    }

    // Sets the rotation part of m so that its Z axis points from target to eye
    public static float[] lookAt(float[] m, Vector3 eye, Vector3 target, Vector3 up) {
        // The basis is z = normalize(eye - target), x = normalize(up × z) and y = z × x, written
        // as columns 0, 1, 2; translation and row 4 are not touched, so m must already hold them.
        float zx = eye.x - target.x, zy = eye.y - target.y, zz = eye.z - target.z;
        float l = zx * zx + zy * zy + zz * zz;

        if (l == 0) {
            // eye and target are in the same position
            zz = 1;
            l = 1;
        }

        l = 1 / (float) Math.sqrt(l);
        zx *= l;
        zy *= l;
        zz *= l;

        float xx = up.y * zz - up.z * zy, xy = up.z * zx - up.x * zz, xz = up.x * zy - up.y * zx;
        l = xx * xx + xy * xy + xz * xz;

        if (l == 0) {
            // up and z are parallel
            if (Math.abs(up.z) == 1) {
                // Nudging one z component by 0.0001 and renormalizing ends the parallel case, so
                // the cross product with up gets a length. When up.z is ±1, x is nudged instead,
                // because a nudge along z would leave z parallel to up.
                zx += 0.0001f;
            } else {
                zz += 0.0001f;
            }

            l = 1 / (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
            zx *= l;
            zy *= l;
            zz *= l;

            xx = up.y * zz - up.z * zy;
            xy = up.z * zx - up.x * zz;
            xz = up.x * zy - up.y * zx;
            l = xx * xx + xy * xy + xz * xz;
        }

        l = 1 / (float) Math.sqrt(l);
        xx *= l;
        xy *= l;
        xz *= l;

        // y needs no normalizing, since z and x are unit length and perpendicular.
        float yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;

        m[0] = xx;
        m[4] = yx;
        m[8] = zx;
        m[1] = xy;
        m[5] = yy;
        m[9] = zy;
        m[2] = xz;
        m[6] = yz;
        m[10] = zz;

        return m;
    }

    // left, right, bottom, top and near, far describe the view frustum, as glFrustum does
    public static float[] makePerspective(float[] m, float left, float right, float bottom, float top, float near,
                                          float far) {
        // Worked example: near 1 and far 3 give c = -2 and d = -3. A point at z = -1 yields clip z
        // -1 with w 1, and at z = -3 it yields clip z 3 with w 3, so depth runs from -1 at near to
        // 1 at far after division by w. Symmetric bounds make a and b zero.
        float x = 2 * near / (right - left);
        float y = 2 * near / (top - bottom);

        float a = (right + left) / (right - left);
        float b = (top + bottom) / (top - bottom);
        float c = -(far + near) / (far - near);
        float d = -2 * far * near / (far - near);

        return set(m, x, 0, a, 0, 0, y, b, 0, 0, 0, c, d, 0, 0, -1, 0);
    }

    // Transforms the points stored as x, y, z in array[offset .. offset + length)
    public static void applyToVector3Array(float[] m, float[] array, int offset, int length) {
        // length counts floats, so it should be a multiple of 3; one Vector3 is allocated per call
        // and reused for every point.
        Vector3 v = new Vector3();
        for (int i = 0; i < length; i += 3, offset += 3) {
            v.fromArray(array, offset).applyMatrix4(m).toArray(array, offset);
        }
    }

    // Transforms the directions stored as x, y, z in array[offset .. offset + length) and normalizes them
    public static void transformDirection(float[] m, float[] array, int offset, int length) {
        // Same layout and length rule as applyToVector3Array.
        Vector3 v = new Vector3();
        for (int i = 0; i < length; i += 3, offset += 3) {
            v.fromArray(array, offset).transformDirection(m).toArray(array, offset);
        }
    }
}

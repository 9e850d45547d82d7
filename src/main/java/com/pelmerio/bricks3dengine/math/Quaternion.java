package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Mutable rotation quaternion with vector part x, y, z and scalar w, starting as the identity.
 * Setters and operations overwrite this instance and return it for chaining, while the variants
 * taking a target write there instead. It converts to and from axis-angle, XYZ Euler angles,
 * column-major Matrix4 rotation matrices, flat float arrays and JSON arrays. lookAt borrows a
 * shared static scratch matrix under a lock.
 */
public class Quaternion implements Cloneable<Quaternion> {

    /**
     * Shared instance with public fields; changing it changes it for every user.
     */
    public static final Quaternion identity = new Quaternion();

    /**
     * Scratch matrix for lookAt; Matrix4.lookAt writes only its upper 3x3, so the identity from
     * getInstance keeps row and column 4 valid, and access is locked because the array is static.
     */
    private static final float[] tmpMatrix = Matrix4.getInstance();

    public float x;
    public float y;
    public float z;
    public float w = 1;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;

        return this;
    }

    public Quaternion identity() {
        return set(0, 0, 0, 1);
    }

    @Override
    public @NonNull Quaternion clone() {
        return new Quaternion().copy(this);
    }

    @Override
    public @NonNull Quaternion copy(@NonNull Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     * For a unit quaternion this is the inverse rotation.
     */
    public Quaternion conjugate() {
        x = -x;
        y = -y;
        z = -z;

        return this;
    }

    // quaternion is assumed to have unit length
    public Quaternion inverse() {
        return conjugate();
    }

    public Quaternion normalize() {
        float l = (float) Math.sqrt(x * x + y * y + z * z + w * w);

        // A zero quaternion becomes the identity instead of dividing by zero.
        if (l == 0) return identity();

        l = 1f / l;

        return set(x * l, y * l, z * l, w * l);
    }

    // this = this * q
    public Quaternion multiply(@NonNull Quaternion q) {
        return multiplyQuaternions(this, q);
    }

    // target = this * q
    public Quaternion multiply(@NonNull Quaternion q, @NonNull Quaternion target) {
        return target.multiplyQuaternions(this, q);
    }

    // this = q * this
    public Quaternion premultiply(@NonNull Quaternion q) {
        return multiplyQuaternions(q, this);
    }

    // this = a * b
    public Quaternion multiplyQuaternions(@NonNull Quaternion a, @NonNull Quaternion b) {
        // Both operands are copied into locals before set, so a or b may be this, which multiply
        // and premultiply rely on.
        float qax = a.x, qay = a.y, qaz = a.z, qaw = a.w;
        float qbx = b.x, qby = b.y, qbz = b.z, qbw = b.w;

        // Hamilton product; applied to vectors, a * b rotates by b first and then by a.
        return set(qax * qbw + qaw * qbx + qay * qbz - qaz * qby,
                qay * qbw + qaw * qby + qaz * qbx - qax * qbz,
                qaz * qbw + qaw * qbz + qax * qby - qay * qbx,
                qaw * qbw - qax * qbx - qay * qby - qaz * qbz);
    }

    // axis is assumed to be normalized
    public Quaternion setFromAxisAngle(@NonNull Vector3 axis, float angle) {
        // Example: axis (0, 0, 1) with angle pi/2 gives (0, 0, 0.7071, 0.7071).
        float halfAngle = angle / 2f, s = (float) Math.sin(halfAngle);

        return set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(halfAngle));
    }

    // Sets the rotation of the given angle around the X axis
    public Quaternion rotateX(float angle) {
        // Replaces the current rotation rather than adding to it.
        return setFromAxisAngle(Vector3.right, angle);
    }

    public Quaternion rotateY(float angle) {
        return setFromAxisAngle(Vector3.up, angle);
    }

    public Quaternion rotateZ(float angle) {
        return setFromAxisAngle(Vector3.forward, angle);
    }

    // Signed angle of the rotation around the axis (twist part), axis is assumed to be normalized
    public float getAngle(@NonNull Vector3 axis) {
        // d is the vector part projected on the axis, and atan2 against w gives half the twist, so
        // the result lies in (-2pi, 2pi]. Example: a pi/2 turn about the axis has d = w = 0.7071,
        // giving pi/2.
        float d = x * axis.x + y * axis.y + z * axis.z;

        return 2f * (float) Math.atan2(d, w);
    }

    // Euler angles in radians, XYZ order
    public Quaternion setFromEulerAngles(float x, float y, float z) {
        // The result equals qx * qy * qz built from the half angles. Example: (0, 0, a) gives (0,
        // 0, sin(a/2), cos(a/2)).
        float c1 = (float) Math.cos(x / 2), c2 = (float) Math.cos(y / 2), c3 = (float) Math.cos(z / 2);
        float s1 = (float) Math.sin(x / 2), s2 = (float) Math.sin(y / 2), s3 = (float) Math.sin(z / 2);

        return set(s1 * c2 * c3 + c1 * s2 * s3,
                c1 * s2 * c3 - s1 * c2 * s3,
                c1 * c2 * s3 + s1 * s2 * c3,
                c1 * c2 * c3 - s1 * s2 * s3);
    }

    public Quaternion setFromEulerAngles(@NonNull Vector3 angles) {
        return setFromEulerAngles(angles.x, angles.y, angles.z);
    }

    public Vector3 toEulerAngles() {
        return toEulerAngles(new Vector3());
    }

    public Vector3 toEulerAngles(@NonNull Vector3 target) {
        // elements of the rotation matrix
        float m11 = 1 - 2 * (y * y + z * z), m12 = 2 * (x * y - w * z), m13 = 2 * (x * z + w * y);
        float m22 = 1 - 2 * (x * x + z * z), m23 = 2 * (y * z - w * x);
        float m32 = 2 * (y * z + w * x), m33 = 1 - 2 * (x * x + y * y);

        // For this order m13 is sin y; the clamp guards asin against rounding just past ±1, and y
        // lies in [-pi/2, pi/2].
        target.y = (float) Math.asin(Mathf.clamp(m13, -1, 1));

        // Near ±90 degrees about Y, the X and Z turns act about the same axis, so z is fixed at 0
        // and x takes the whole turn from m32 and m22.
        if (Math.abs(m13) < 0.9999999f) {
            target.x = (float) Math.atan2(-m23, m33);
            target.z = (float) Math.atan2(-m12, m11);
        } else {
            target.x = (float) Math.atan2(m32, m22);
            target.z = 0;
        }

        return target;
    }

    public float getEulerAngleAt(int index) {
        // Each call allocates a Vector3 and computes all three angles.
        return toEulerAngles(new Vector3()).getValueAt(index);
    }

    // m is a 4x4 column-major matrix whose upper 3x3 is a pure rotation (unscaled)
    public Quaternion setFromRotationMatrix(@NonNull float[] m) {
        float m11 = m[0], m12 = m[4], m13 = m[8];
        float m21 = m[1], m22 = m[5], m23 = m[9];
        float m31 = m[2], m32 = m[6], m33 = m[10];
        // The branch uses the largest of the trace and the diagonal entries, so the square root
        // argument stays large and s stays away from zero. Example: the identity has trace 3, so s
        // = 0.5 / 2 = 0.25 and the result is (0, 0, 0, 1).
        float trace = m11 + m22 + m33;

        if (trace > 0) {
            float s = 0.5f / (float) Math.sqrt(trace + 1.0f);
            return set((m32 - m23) * s, (m13 - m31) * s, (m21 - m12) * s, 0.25f / s);
        } else if (m11 > m22 && m11 > m33) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m11 - m22 - m33);
            return set(0.25f * s, (m12 + m21) / s, (m13 + m31) / s, (m32 - m23) / s);
        } else if (m22 > m33) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m22 - m11 - m33);
            return set((m12 + m21) / s, 0.25f * s, (m23 + m32) / s, (m13 - m31) / s);
        } else {
            float s = 2.0f * (float) Math.sqrt(1.0f + m33 - m11 - m22);
            return set((m13 + m31) / s, (m23 + m32) / s, 0.25f * s, (m21 - m12) / s);
        }
    }

    // Rotation that turns vFrom into vTo, both assumed to be normalized
    public Quaternion setFromUnitVectors(@NonNull Vector3 vFrom, @NonNull Vector3 vTo) {
        // r is 1 + the cosine of the angle; (vFrom × vTo, r), once normalized, is the half-angle
        // rotation from vFrom to vTo.
        float r = vFrom.dot(vTo) + 1;

        if (r < 1e-6f) {
            // vFrom and vTo point in opposite directions
            if (Math.abs(vFrom.x) > Math.abs(vFrom.z)) {
                set(-vFrom.y, vFrom.x, 0, 0);
            } else {
                set(0, -vFrom.z, vFrom.y, 0);
            }
        } else {
            set(vFrom.y * vTo.z - vFrom.z * vTo.y,
                    vFrom.z * vTo.x - vFrom.x * vTo.z,
                    vFrom.x * vTo.y - vFrom.y * vTo.x,
                    r);
        }

        return normalize();
    }

    // Rotation that turns the forward axis (+Z) to the direction, keeping the up vector upwards
    public Quaternion lookAt(@NonNull Vector3 direction, @NonNull Vector3 up) {
        synchronized (tmpMatrix) {
            // With eye = direction and target at the origin, the matrix's Z axis points along
            // direction; the lock keeps concurrent callers from sharing the static scratch matrix
            // mid-use.
            return setFromRotationMatrix(Matrix4.lookAt(tmpMatrix, direction, Vector3.zero, up));
        }
    }

    public Quaternion lookAt(@NonNull Vector3 direction) {
        return lookAt(direction, Vector3.up);
    }

    public Quaternion slerp(@NonNull Quaternion qb, float t) {
        // Writes the result into this.
        return slerp(qb, t, this);
    }

    // target = spherical interpolation from this to qb by t
    public Quaternion slerp(@NonNull Quaternion qb, float t, @NonNull Quaternion target) {
        // t outside 0..1 is clamped to the end quaternions.
        if (t <= 0) return target.copy(this);
        if (t >= 1) return target.copy(qb);

        float ax = x, ay = y, az = z, aw = w;
        float bx = qb.x, by = qb.y, bz = qb.z, bw = qb.w;
        float cosHalfTheta = aw * bw + ax * bx + ay * by + az * bz;

        // q and -q are the same rotation, so negating qb when the dot product is negative makes
        // the blend take the shorter arc.
        if (cosHalfTheta < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            cosHalfTheta = -cosHalfTheta;
        }

        // Equal quaternions, with a dot product reaching 1, return this rotation unchanged.
        if (cosHalfTheta >= 1.0f) return target.set(ax, ay, az, aw);

        float sqrSinHalfTheta = 1.0f - cosHalfTheta * cosHalfTheta;

        // For a tiny half angle the sine divisor nears zero, so a normalized linear blend is used
        // instead.
        if (sqrSinHalfTheta <= 1e-6f) {
            float s = 1 - t;
            return target.set(s * ax + t * bx, s * ay + t * by, s * az + t * bz, s * aw + t * bw).normalize();
        }

        float sinHalfTheta = (float) Math.sqrt(sqrSinHalfTheta);
        float halfTheta = (float) Math.atan2(sinHalfTheta, cosHalfTheta);
        // All inputs were copied, so target may be this or qb. Example: halfTheta pi/4 with t 0.5
        // gives each ratio sin(pi/8) / sin(pi/4) ≈ 0.5412.
        float ratioA = (float) Math.sin((1 - t) * halfTheta) / sinHalfTheta;
        float ratioB = (float) Math.sin(t * halfTheta) / sinHalfTheta;

        return target.set(ax * ratioA + bx * ratioB, ay * ratioA + by * ratioB, az * ratioA + bz * ratioB,
                aw * ratioA + bw * ratioB);
    }

    // Integrates the angular velocity (world space, radians per second) over dt; normalize afterwards
    public Quaternion integrate(float dt, @NonNull Vector3 angularVelocity) {
        float ax = angularVelocity.x, ay = angularVelocity.y, az = angularVelocity.z;
        float bx = x, by = y, bz = z, bw = w;
        float halfDt = dt * 0.5f;

        // Adds 0.5 * dt * (angularVelocity, 0) * q as a first-order step; multiplying from the
        // left is what makes the velocity world-space.
        x += halfDt * (ax * bw + ay * bz - az * by);
        y += halfDt * (ay * bw + az * bx - ax * bz);
        z += halfDt * (az * bw + ax * by - ay * bx);
        w += halfDt * (-ax * bx - ay * by - az * bz);

        return this;
    }

    public Quaternion fromArray(@NonNull float[] array, int offset) {
        // Reads four floats from offset in x, y, z, w order.
        return set(array[offset], array[offset + 1], array[offset + 2], array[offset + 3]);
    }

    public Quaternion fromArrayBuffer(@NonNull FloatArrayBuffer floatArrayBuffer, int index, int offset) {
        // index selects an item of getItemSize() floats, and offset selects a component inside it.
        return fromArray(floatArrayBuffer.array(), (index * floatArrayBuffer.getItemSize()) + offset);
    }

    public float[] toArray(@NonNull float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        array[offset + 3] = w;

        return array;
    }

    public Quaternion fromJSONArray(@NonNull JSONArray jsonArray) {
        try {
            // On a JSONException, such as a short array, reading stops; components already read
            // stay set, and the rest keep their previous values.
            x = (float) jsonArray.getDouble(0);
            y = (float) jsonArray.getDouble(1);
            z = (float) jsonArray.getDouble(2);
            w = (float) jsonArray.getDouble(3);
        } catch (JSONException ignored) {
        }

        return this;
    }

    public @NonNull JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();

        // The order x, y, z, w is the one fromJSONArray reads.
        jsonArray.put(Float.valueOf(x));
        jsonArray.put(Float.valueOf(y));
        jsonArray.put(Float.valueOf(z));
        jsonArray.put(Float.valueOf(w));

        return jsonArray;
    }
}

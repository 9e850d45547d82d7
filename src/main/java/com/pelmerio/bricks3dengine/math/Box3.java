/*
 * Axis-aligned 3D bounding box with mutable min and max corners, built from points, packed
 * coordinate arrays, sizes or whole scene-graph objects, then queried for center, size, overlap
 * and containment. Mutators change this box and return it. Static scratch objects are shared by
 * every instance, so code using tmpVector synchronizes on it, and the corner-transform methods
 * take lock first and tmpVector second, keeping one lock order. expand(Object3D) walks an object
 * and its children, transforming each geometry vertex by the object or instance matrix before
 * widening the box. The static getCenter helpers compute extents without building a box.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.List;

public class Box3 {
    /**
     * Shared by all instances; every use is guarded by synchronized (tmpVector).
     */
    private static final Vector3 tmpVector = new Vector3();
    /**
     * Scratch box for applyMatrix4 and transform, guarded by lock.
     */
    private static final Box3 tmpBox = new Box3();
    private static final Object lock = new Object();

    public final Vector3 min;
    public final Vector3 max;

    /**
     * Empty box: min holds the largest float and max its negation, so every real coordinate lies
     * below min and above max.
     */
    public Box3() {
        min = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        max = new Vector3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public Box3(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        min = new Vector3();
        max = new Vector3();
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public Box3(Vector3 min, Vector3 max) {
        this.min = new Vector3();
        this.max = new Vector3();
        set(min, max);
    }

    public Box3 set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);
        return this;
    }

    public Box3 set(Vector3 min, Vector3 max) {
        this.min.copy(min);
        this.max.copy(max);
        return this;
    }

    public Box3 setFromObject(Object3D object) {
        makeEmpty();
        return expand(object);
    }

    public Box3 setFromSize(Vector3 size) {
        return setFromSize(size.x, size.y, size.z);
    }

    /**
     * Centered on the origin: sizes 2, 4, 6 give min (-1, -2, -3) and max (1, 2, 3).
     */
    public Box3 setFromSize(float width, float height, float depth) {
        min.set(-width, -height, -depth).multiply(0.5f);
        max.set(width, height, depth).multiply(0.5f);

        return this;
    }

    /**
     * Same half-extents as setFromSize, offset by point; tmpVector is locked because it holds the
     * half-size while both corners are written.
     */
    public Box3 setFromPointAndSize(Vector3 point, float width, float height, float depth) {
        synchronized (tmpVector) {
            min.copy(point).add(tmpVector.set(-width, -height, -depth).multiply(0.5f));
            max.copy(point).add(tmpVector.set(width, height, depth).multiply(0.5f));
        }
        return this;
    }

    /**
     * An object with layer 25 set is skipped along with its whole subtree; the matrix is refreshed
     * first so vertices use the object's current transform.
     */
    public Box3 expand(Object3D object) {
        if (object == null || object.layers.isSet(25)) return this;

        object.updateMatrix();

        // For each sub-mesh i, position, quaternion and scale are read from the transforms buffer
        // at offsets 0, 4 and 8 of record i, a helper matrix is rebuilt, and every base-geometry
        // vertex is pushed through it.
        if (object instanceof InstancedMesh) {
            InstancedMesh mesh = (InstancedMesh) object;
            InstancedGeometry geometry = (InstancedGeometry) object.getGeometry();
            Geometry basicGeometry = geometry.getBaseGeometry();

            // One helper object, parented to the mesh, is reused for every instance.
            Object3D instanceObject = new Object3D();
            instanceObject.setParent(mesh);

            int subMeshCount = mesh.getSubMeshCount();

            for (int i = 0; i < subMeshCount; i++) {
                instanceObject.position.fromArrayBuffer(geometry.transforms, i, 0);
                instanceObject.quaternion.fromArrayBuffer(geometry.transforms, i, 4);
                instanceObject.scale.fromArrayBuffer(geometry.transforms, i, 8);
                instanceObject.updateMatrix();

                // Vertices are packed x, y, z triples, hence the stride of 3.
                float[] vertices = basicGeometry.vertices.array();
                for (int j = 0; j < vertices.length; j += 3) {
                    synchronized (tmpVector) {
                        expand(tmpVector.fromArray(vertices, j).applyMatrix4(instanceObject.matrix));
                    }
                }
            }
        } else {
            Geometry geometry = object.getGeometry();
            if (geometry != null && !geometry.vertices.isEmpty()) {
                float[] vertices = geometry.vertices.array();
                for (int i = 0; i < vertices.length; i += 3) {
                    synchronized (tmpVector) {
                        expand(tmpVector.fromArray(vertices, i).applyMatrix4(object.matrix));
                    }
                }
            }
        }

        // Children are expanded recursively into this same box while the child list is held
        // locked, so other code synchronizing on the list cannot change it mid-walk.
        List<Object3D> children = object.getChildren();
        synchronized (children) {
            for (Object3D child : children) {
                expand(child);
            }
        }

        return this;
    }

    public Box3 expand(Vector3 point) {
        min.min(point);
        max.max(point);
        return this;
    }

    /**
     * Moves every face outward by scalar: box 0..2 expanded by 1 becomes -1..3, and a negative
     * value shrinks it.
     */
    public Box3 expand(float scalar) {
        min.add(-scalar);
        max.add(scalar);
        return this;
    }

    /**
     * Reads packed x, y, z triples; an empty array leaves the same sentinel corners as makeEmpty,
     * and a length not divisible by 3 runs past the end and throws.
     */
    public Box3 setFromArray(float[] array) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;

        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        for (int i = 0; i < array.length; i += 3) {
            float x = array[i];
            float y = array[i + 1];
            float z = array[i + 2];

            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;

            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);

        return this;
    }

    public Box3 setFromPoints(Vector3... points) {
        makeEmpty();

        for (Vector3 point : points) expand(point);
        return this;
    }

    public Box3 setFromPoints(List<Vector3> points) {
        makeEmpty();

        for (Vector3 point : points) expand(point);
        return this;
    }

    public Box3 makeEmpty() {
        min.set(Float.MAX_VALUE);
        max.set(-Float.MAX_VALUE);
        return this;
    }

    public Box3 copy(Box3 box) {
        min.copy(box.min);
        max.copy(box.max);
        return this;
    }

    @Override
    public Box3 clone() {
        return new Box3().copy(this);
    }

    public Box3 union(Box3 box) {
        min.min(box.min);
        max.max(box.max);
        return this;
    }

    /**
     * Stores the union of the two given boxes in this box, discarding its previous bounds.
     */
    public Box3 union(Box3 box1, Box3 box2) {
        min.copy(box1.min).min(box2.min);
        max.copy(box1.max).max(box2.max);
        return this;
    }

    public Vector3 getCenter(Vector3 result) {
        return result.addVectors(min, max).multiply(0.5f);
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public Vector3 getSize(Vector3 result) {
        return result.subVectors(max, min);
    }

    public Vector3 getSize() {
        return getSize(new Vector3());
    }

    /**
     * Half the diagonal, the radius of a sphere around getCenter that passes through all eight
     * corners.
     */
    public float getRadius() {
        return getSize().length() * 0.5f;
    }

    public float getVolume() {
        return (max.x - min.x) * (max.y - min.y) * (max.z - min.z);
    }

    /**
     * Nearest point of the box to point; a null result allocates a new vector.
     */
    public Vector3 clampPoint(Vector3 point, Vector3 result) {
        return (result == null ? new Vector3() : result).copy(point).clamp(min, max);
    }

    /**
     * On each axis the boxes overlap when either box's max falls inside the other's range;
     * touching faces count, so x ranges 0..2 and 2..5 overlap.
     */
    public boolean intersects(Box3 box) {
        return (box.min.x <= max.x && max.x <= box.max.x || min.x <= box.max.x && box.max.x <= max.x) &&
                (box.min.y <= max.y && max.y <= box.max.y || min.y <= box.max.y && box.max.y <= max.y) &&
                (box.min.z <= max.z && max.z <= box.max.z || min.z <= box.max.z && box.max.z <= max.z);
    }

    /**
     * Clamps the sphere center into the box and compares squared distance with the squared radius,
     * avoiding a square root: box 0..1 and center (2, 0.5, 0.5) clamp to (1, 0.5, 0.5), distance
     * squared 1, so radius 1 touches.
     */
    public boolean intersects(Sphere sphere) {
        synchronized (tmpVector) {
            clampPoint(sphere.center, tmpVector);
            return tmpVector.distanceToSq(sphere.center) <= (sphere.radius * sphere.radius);
        }
    }

    public boolean intersects(Vector3 point, float radius) {
        synchronized (tmpVector) {
            clampPoint(point, tmpVector);
            return tmpVector.distanceToSq(point) <= (radius * radius);
        }
    }

    public boolean contains(Box3 box) {
        return min.x <= box.min.x && box.max.x <= max.x && min.y <= box.min.y && box.max.y <= max.y &&
                min.z <= box.min.z && box.max.z <= max.z;
    }

    public boolean contains(Vector3 point) {
        return min.x <= point.x && point.x <= max.x && min.y <= point.y && point.y <= max.y &&
                min.z <= point.z && point.z <= max.z;
    }

    /**
     * Bits of position select the corner: 4 picks max x, 2 max y and 1 max z, so 5 gives (max.x,
     * min.y, max.z); values outside 0 to 7 return null.
     */
    public Vector3 getCornerAt(int position, Vector3 result) {
        switch (position) {
            case 0:
                result.set(min.x, min.y, min.z);
                break;
            case 1:
                result.set(min.x, min.y, max.z);
                break;
            case 2:
                result.set(min.x, max.y, min.z);
                break;
            case 3:
                result.set(min.x, max.y, max.z);
                break;
            case 4:
                result.set(max.x, min.y, min.z);
                break;
            case 5:
                result.set(max.x, min.y, max.z);
                break;
            case 6:
                result.set(max.x, max.y, min.z);
                break;
            case 7:
                result.set(max.x, max.y, max.z);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Transforms all eight corners and wraps a new axis-aligned box around them, so a rotated box
     * generally grows; locks lock before tmpVector, the same order as transform.
     */
    public Box3 applyMatrix4(float[] matrix) {
        synchronized (lock) {
            synchronized (tmpVector) {
                tmpBox.makeEmpty();
                for (byte i = 0; i < 8; i++) {
                    tmpBox.expand(getCornerAt(i, tmpVector).applyMatrix4(matrix));
                }
                return copy(tmpBox);
            }
        }
    }

    /**
     * Same corner rebuild as applyMatrix4, but driven by a position and a rotation instead of a
     * matrix.
     */
    public Box3 transform(Vector3 position, Quaternion quaternion) {
        synchronized (lock) {
            synchronized (tmpVector) {
                tmpBox.makeEmpty();
                for (byte i = 0; i < 8; i++) {
                    tmpBox.expand(getCornerAt(i, tmpVector).transform(position, quaternion));
                }
                return copy(tmpBox);
            }
        }
    }

    /**
     * Writes six floats at offset, min x, y, z then max x, y, z; the array must hold offset + 6
     * entries.
     */
    public float[] toArray(float[] array, int offset) {
        array[offset] = min.x;
        array[offset + 1] = min.y;
        array[offset + 2] = min.z;

        array[offset + 3] = max.x;
        array[offset + 4] = max.y;
        array[offset + 5] = max.z;

        return array;
    }

    /**
     * Allocates a new sphere on each call; it encloses every corner of the box.
     */
    public Sphere getBoundingSphere() {
        Sphere boundingSphere = new Sphere();
        getCenter(boundingSphere.center);
        boundingSphere.radius = getRadius();
        return boundingSphere;
    }

    /**
     * Center of the coordinate extent, not the mean: x values 0, 10 and 1 give 5. Empty input
     * yields 0 on each axis because the sentinels cancel.
     */
    public static void getCenter(float[] array, Vector3 result) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;

        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        for (int i = 0; i < array.length; i += 3) {
            float x = array[i];
            float y = array[i + 1];
            float z = array[i + 2];

            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;

            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        result.x = (minX + maxX) * 0.5f;
        result.y = (minY + maxY) * 0.5f;
        result.z = (minZ + maxZ) * 0.5f;
    }

    /**
     * Same extent-midpoint rule as the array overload, applied to vector objects.
     */
    public static void getCenter(Vector3[] points, Vector3 result) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;

        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        for (Vector3 point : points) {
            if (point.x < minX) minX = point.x;
            if (point.y < minY) minY = point.y;
            if (point.z < minZ) minZ = point.z;

            if (point.x > maxX) maxX = point.x;
            if (point.y > maxY) maxY = point.y;
            if (point.z > maxZ) maxZ = point.z;
        }

        result.x = (minX + maxX) * 0.5f;
        result.y = (minY + maxY) * 0.5f;
        result.z = (minZ + maxZ) * 0.5f;
    }

    /**
     * Collects triangles whose midpoint lies within 0.01 of the plane through point with the given
     * normal and whose own normal nearly matches it. Their vertices are bounded after the object
     * or instance matrix is applied, and the center of those bounds is returned. Objects that are
     * neither instanced nor plain meshes are ignored; if nothing matches, the empty box's
     * sentinels cancel and the origin comes back.
     */
    public static Vector3 getCenter(Vector3 point, Vector3 normal, List<Object3D> objects) {
        Plane plane = new Plane(normal, point);

        Triangle triangle = new Triangle();
        Box3 worldBounds = new Box3();

        for (Object3D object : objects) {
            Object3D instanceObject = new Object3D();

            if (object instanceof InstancedMesh) {
                InstancedMesh mesh = (InstancedMesh) object;

                InstancedGeometry instancedGeometry = (InstancedGeometry) mesh.getGeometry();
                Geometry basicGeometry = instancedGeometry.getBaseGeometry();

                int subMeshCount = mesh.getSubMeshCount();

                // Each instance matrix is rebuilt from the transforms buffer, as in
                // expand(Object3D).
                for (int i = 0; i < subMeshCount; i++) {
                    instanceObject.position.fromArrayBuffer(instancedGeometry.transforms, i, 0);
                    instanceObject.quaternion.fromArrayBuffer(instancedGeometry.transforms, i, 4);
                    instanceObject.scale.fromArrayBuffer(instancedGeometry.transforms, i, 8);
                    instanceObject.updateMatrix();

                    for (Integer index : basicGeometry) {
                        basicGeometry.getVerticesAt(index, triangle.vA, triangle.vB, triangle.vC);
                        triangle.applyMatrix4(instanceObject.matrix);

                        if (Math.abs(plane.distanceToPoint(triangle.midpoint())) <= 0.01f) {
                            if (triangle.computeNormal().isAlmostEquals(normal)) {
                                for (byte j = 0; j < 3; j++) {
                                    worldBounds.expand(triangle.get(j));
                                }
                            }
                        }
                    }
                }
            } else if (object instanceof Mesh) {
                object.updateMatrix();

                Geometry geometry = object.getGeometry();
                for (Integer index : geometry) {
                    geometry.getVerticesAt(index, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(object.matrix);

                    if (Math.abs(plane.distanceToPoint(triangle.midpoint())) < 0.01f) {
                        if (triangle.computeNormal().isAlmostEquals(normal)) {
                            for (byte i = 0; i < 3; i++) {
                                worldBounds.expand(triangle.get(i));
                            }
                        }
                    }
                }
            }
        }

        return worldBounds.getCenter();
    }
}

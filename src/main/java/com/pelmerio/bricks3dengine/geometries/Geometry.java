/*
 * Holds a non-indexed triangle mesh as parallel per-vertex float buffers for positions, normals,
 * tangents, UVs, group ids and bone indices, where each run of three consecutive vertices forms
 * one triangle. Every transform goes through applyMatrix4, which rewrites positions, normals and
 * tangents in place and marks those buffers for upload. The bounding box is recomputed after
 * vertex changes only once it has been created, while the bounding radius is reset to zero and
 * recomputed lazily on the next read. Conversion to and from IndexedGeometry, merging, group
 * removal and copying rebuild the buffers but share animations, bones and tag by reference.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.Arrays;
import java.util.Iterator;

public class Geometry implements Iterable<Integer>, EventListeners.OnDestroyListener,
		com.pelmerio.bricks3dengine.core.Cloneable<Geometry> {

	/**
	 * Arbitrary caller object, carried over by copy, toIndexed and toNonIndexed.
	 */
	protected Object tag;
	public final FloatArrayBuffer vertices = new FloatArrayBuffer(3);
	public final FloatArrayBuffer normals = new FloatArrayBuffer(3);
	public final FloatArrayBuffer tangents = new FloatArrayBuffer(3);
	public final FloatArrayBuffer uvs = new FloatArrayBuffer(2);
	/**
	 * One float per vertex holding a group id; remove() casts it to int before comparing.
	 */
	public final FloatArrayBuffer groups = new FloatArrayBuffer(1);
	/**
	 * Starts with item size 1; toIndexed and copy may change it, and getBoneIndicesAt reads two
	 * slots per vertex for any other size.
	 */
	public final FloatArrayBuffer boneIndices = new FloatArrayBuffer(1);
	protected Animation[] animations;
	protected Bone[] bones;
	protected Box3 boundingBox;
	/**
	 * Zero means "not computed": getBoundingRadius recomputes whenever it is zero, so a mesh whose
	 * vertices all sit at the origin recomputes on every call.
	 */
	protected float boundingRadius = 0;
	/**
	 * Taken from a static counter shared by every instance, subclasses included, so the first
	 * geometry created gets 1.
	 */
	public final int id = ++instanceCount;
	private static int instanceCount;

	/**
	 * The box is refreshed only if something already asked for it, so callers who never use it
	 * don't pay for the scan; the radius is simply invalidated.
	 */
	public Geometry setVertices(float... vertices) {
		this.vertices.put(vertices);
		this.vertices.setNeedsUpdate(true);

		if (boundingBox != null) {
			computeBoundingBox();
		}

		boundingRadius = 0;
		return this;
	}

	public Geometry setUVs(float... uvs) {
		this.uvs.put(uvs);
		this.uvs.setNeedsUpdate(true);
		return this;
	}

	public Geometry setNormals(float... normals) {
		this.normals.put(normals);
		this.normals.setNeedsUpdate(true);
		return this;
	}

	/**
	 * A single value is expanded to one entry per current vertex, so vertices must be set first;
	 * with six vertices, setGroups(2) stores six 2s, and with no vertices it stores an empty
	 * array.
	 */
	public Geometry setGroups(float... groups) {
		if (groups != null && groups.length == 1) {
			float group = groups[0];
			groups = new float[vertices.count()];
			Arrays.fill(groups, group);
		}

		this.groups.put(groups);
		this.groups.setNeedsUpdate(true);
		return this;
	}

	/**
	 * The single-value form also forces item size 1 so the expanded array matches the one-slot
	 * layout; longer arrays keep whatever item size is already set.
	 */
	public Geometry setBoneIndices(float... indices) {
		if (indices != null && indices.length == 1) {
			boneIndices.setItemSize(1);
			float index = indices[0];
			indices = new float[vertices.count()];
			Arrays.fill(indices, index);
		}

		boneIndices.put(indices);
		boneIndices.setNeedsUpdate(true);
		return this;
	}

	public Animation[] getAnimations() {
		return animations;
	}

	public void setAnimations(Animation... animations) {
		this.animations = animations;
	}

	public Bone[] getBones() {
		return bones;
	}

	public void setBones(Bone... bones) {
		this.bones = bones;
	}

	/* Transformations */

	public Geometry rotateX(float degree) {
		return applyMatrix4(Matrix4.makeRotationX(Matrix4.getInstance(), degree));
	}

	public Geometry rotateY(float degree) {
		return applyMatrix4(Matrix4.makeRotationY(Matrix4.getInstance(), degree));
	}

	public Geometry rotateZ(float degree) {
		return applyMatrix4(Matrix4.makeRotationZ(Matrix4.getInstance(), degree));
	}

	/**
	 * A reflection across one axis reverses triangle winding, so the buffers are flipped after the
	 * transform, all six together so per-vertex attributes stay aligned.
	 */
	public Geometry mirrorX() {
		applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), -1, 1, 1));
		flipArrayBuffers();
		return this;
	}

	public Geometry mirrorY() {
		applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, -1, 1));
		flipArrayBuffers();
		return this;
	}

	public Geometry mirrorZ() {
		applyMatrix4(Matrix4.makeScale(Matrix4.getInstance(), 1, 1, -1));
		flipArrayBuffers();
		return this;
	}

	public Geometry translate(float x, float y, float z) {
		return applyMatrix4(Matrix4.makeTranslation(Matrix4.getInstance(), x, y, z));
	}

	public Geometry translateX(float x) {
		return translate(x, 0, 0);
	}

	public Geometry translateY(float y) {
		return translate(0, y, 0);
	}

	public Geometry translateZ(float z) {
		return translate(0, 0, z);
	}

	/**
	 * Scales about the bounding-box center, not the origin, by wrapping the scale between a
	 * translation to the center and one back; a box spanning x 0..2 scaled by 2 keeps center 1 and
	 * spans -1..3.
	 */
	public Geometry scale(float x, float y, float z) {
		Vector3 center = new Box3().setFromArray(vertices.array()).getCenter();
		float[] m = Matrix4.getInstance();
		Matrix4.translate(m, center.x, center.y, center.z);
		Matrix4.scale(m, x, y, z);
		Matrix4.translate(m, -center.x, -center.y, -center.z);
		applyMatrix4(m);
		return this;
	}

	/**
	 * Normals go through a normal matrix derived from m so they stay perpendicular to surfaces
	 * under non-uniform scale, and tangents are transformed as directions so translation doesn't
	 * move them; empty buffers are skipped.
	 */
	public Geometry applyMatrix4(float[] m) {
		Matrix4.applyToVector3Array(m, vertices.array(), 0, vertices.length());
		vertices.setNeedsUpdate(true);

		if (!this.normals.isEmpty()) {
			float[] normal = Matrix3.getNormalMatrix(Matrix3.getInstance(), m);
			Matrix3.applyNormalMatrix(normal, normals.array(), 0, normals.length());
			normals.setNeedsUpdate(true);
		}

		if (!tangents.isEmpty()) {
			Matrix4.transformDirection(m, tangents.array(), 0, tangents.length());
			tangents.setNeedsUpdate(true);
		}

		if (boundingBox != null) {
			computeBoundingBox();
		}

		boundingRadius = 0;
		return this;
	}

	/**
	 * The passed vector receives the old center before the translation, which leaves that center
	 * at the origin.
	 */
	public Geometry center(Vector3 box) {
		Box3.getCenter(vertices.array(), box);
		return translate(-box.x, -box.y, -box.z);
	}

	public Geometry center() {
		return center(new Vector3());
	}

	public Geometry flipArrayBuffers() {
		vertices.flip();
		normals.flip();
		uvs.flip();
		groups.flip();
		tangents.flip();
		boneIndices.flip();

		return this;
	}

	/**
	 * Null marks the base class as non-indexed; toNonIndexed only calls this on an
	 * IndexedGeometry.
	 */
	public ElementArrayBuffer getIndices() {
		return null;
	}

	/**
	 * i is the float offset of a triangle's first position, that is the triangle number times 9.
	 */
	public void getVerticesAt(int i, Vector3 a, Vector3 b, Vector3 c) {
		a.fromArray(vertices.array(), i);
		b.fromArray(vertices.array(), i + 3);
		c.fromArray(vertices.array(), i + 6);
	}

	public void getNormalsAt(int i, Vector3 a, Vector3 b, Vector3 c) {
		a.fromArray(normals.array(), i);
		b.fromArray(normals.array(), i + 3);
		c.fromArray(normals.array(), i + 6);
	}

	public void getUVsAt(int i, Vector2 a, Vector2 b, Vector2 c) {
		// Converts a position float offset into a UV float offset: i = 9 is vertex 3, which starts
		// at UV float 6.
		i = i / 3 * 2;
		a.fromArray(uvs.array(), i);
		b.fromArray(uvs.array(), i + 2);
		c.fromArray(uvs.array(), i + 4);
	}

	public void getGroupsAt(int i, float[] out) {
		// Converts a position float offset to a vertex index, one group float per vertex: 9
		// becomes 3.
		i /= 3;
		out[0] = groups.get(i);
		out[1] = groups.get(i + 1);
		out[2] = groups.get(i + 2);
	}

	public void getBoneIndicesAt(int i, float[] out) {
		// With one slot per vertex three values are read; otherwise two slots per vertex, so i = 9
		// maps to offset 6 and six values are read for the three vertices.
		if (boneIndices.getItemSize() == 1) {
			i /= 3;
			out[0] = boneIndices.get(i);
			out[1] = boneIndices.get(i + 1);
			out[2] = boneIndices.get(i + 2);
		} else {
			i = i / 3 * 2;
			out[0] = boneIndices.get(i);
			out[1] = boneIndices.get(i + 1);
			out[2] = boneIndices.get(i + 2);
			out[3] = boneIndices.get(i + 3);
			out[4] = boneIndices.get(i + 4);
			out[5] = boneIndices.get(i + 5);
		}
	}

	/**
	 * Produces flat shading: each triangle's face normal is written to all three of its vertices
	 * with no averaging across neighbouring triangles.
	 */
	public Geometry computeVertexNormals() {
		// Sizes the normal buffer to match the positions before the per-triangle writes.
		normals.put(new float[vertices.length()]); // Puts zero values.
		Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3();
		Vector3 normal = new Vector3();
		final int vLength = vertices.length();
		for (int i = 0; i < vLength; i += 9) {
			getVerticesAt(i, vA, vB, vC);
			Triangle.computeNormal(vA, vB, vC, normal);
			normal.toArray(normals.array(), i);
			normal.toArray(normals.array(), i + 3);
			normal.toArray(normals.array(), i + 6);
		}

		normals.setNeedsUpdate(true);
		return this;
	}

	/**
	 * Accumulates a tangent per distinct position: vertices are keyed by position hash, so every
	 * triangle touching a position adds its tangent to the same sum, and the sum is written back
	 * unnormalised to each vertex at that position.
	 */
	public Geometry computeTangents() {
		tangents.put(new float[vertices.length()]); // Puts zero values.
		Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3();
		Vector3 v = new Vector3();
		Vector2 uvA = new Vector2(), uvB = new Vector2(), uvC = new Vector2();
		Vector3 t = new Vector3();
		ArrayAssoc<Vector3> map = new ArrayAssoc<>();

		// Pre-registers one zero accumulator per distinct position; duplicate positions share one
		// entry.
		int vCount = vertices.count();
		for (int i = 0; i < vCount; i++) {
			v.fromArrayBuffer(vertices, i);
			map.put(v.hashValue(), new Vector3());
		}

		// Each value the iterator yields is used as a triangle's float offset into the position
		// buffer.
		for (int i : this) {
			getVerticesAt(i, vA, vB, vC);
			getUVsAt(i, uvA, uvB, uvC);

			float x1 = vB.x - vA.x, x2 = vC.x - vA.x;
			float y1 = vB.y - vA.y, y2 = vC.y - vA.y;
			float z1 = vB.z - vA.z, z2 = vC.z - vA.z;

			float s1 = uvB.x - uvA.x, s2 = uvC.x - uvA.x;
			float t1 = uvB.y - uvA.y, t2 = uvC.y - uvA.y;

			// Inverse of the UV-space determinant, solving for the direction along which the first
			// UV coordinate increases.
			float r = 1.0f / (s1 * t2 - s2 * t1);

			t.set((t2 * x1 - t1 * x2) * r, (t2 * y1 - t1 * y2) * r, (t2 * z1 - t1 * z2) * r);

			String hashA = vA.hashValue(), hashB = vB.hashValue(), hashC = vC.hashValue();
			if (map.containsKey(hashA)) {
				map.get(hashA).add(t);
			}
			if (map.containsKey(hashB)) {
				map.get(hashB).add(t);
			}
			if (map.containsKey(hashC)) {
				map.get(hashC).add(t);
			}
		}

		vCount = vertices.count();
		for (int i = 0; i < vCount; i++) {
			// The reused vector v is refilled per vertex only to compute its hash for the lookup.
			String hash = v.fromArrayBuffer(vertices, i).hashValue();
			if (map.containsKey(hash)) {
				Vector3 tangent = map.get(hash);
				tangents.set(i, tangent.x, tangent.y, tangent.z);
			}
		}

		tangents.setNeedsUpdate(true);
		return this;
	}

	/**
	 * With no vertices the box is left as it was, a fresh one on the first call.
	 */
	public Box3 computeBoundingBox() {
		if (boundingBox == null) {
			boundingBox = new Box3();
		}

		if (!vertices.isEmpty()) {
			boundingBox.setFromArray(vertices.array());
		}

		return boundingBox;
	}

	/**
	 * Measured from the origin, not the box center: a vertex at (3, 4, 0) gives radius 5, and
	 * squares are compared so the square root is taken only once.
	 */
	public float computeBoundingRadius() {
		if (vertices.isEmpty()) {
			return boundingRadius = 0;
		}

		float maxRadiusSq = 0;
		float[] array = vertices.array();
		for (int i = 0; i < array.length; i += 3) {
			float x = array[i], y = array[i + 1], z = array[i + 2];
			maxRadiusSq = Math.max(maxRadiusSq, x * x + y * y + z * z);
		}

		return boundingRadius = (float) Math.sqrt(maxRadiusSq);
	}

	public Box3 getBoundingBox() {
		if (boundingBox == null) {
			computeBoundingBox();
		}

		return boundingBox;
	}

	public float getBoundingRadius() {
		if (boundingRadius == 0) {
			computeBoundingRadius();
		}

		return boundingRadius;
	}

	/**
	 * Builds one index per vertex, counted in whole triangles: 18 position floats give indices
	 * 0..5. Indices are shorts, so positions past 32767 wrap when cast.
	 */
	public IndexedGeometry toIndexed() {
		if (this instanceof IndexedGeometry) {
			return (IndexedGeometry) this;
		}

		IndexedGeometry geometry = new IndexedGeometry();
		short[] indices = new short[(vertices.length() / 9) * 3];

		// Sequential indices, one per vertex.
		for (int i = 0; i < indices.length; i++) {
			indices[i] = (short) i;
		}

		geometry.setVertices(vertices.array().clone());

		if (!normals.isEmpty()) {
			geometry.setNormals(normals.array().clone());
		}

		if (!uvs.isEmpty()) {
			geometry.setUVs(uvs.array().clone());
		}

		if (!groups.isEmpty()) {
			geometry.setGroups(groups.array().clone());
		}

		if (!boneIndices.isEmpty()) {
			// The item size is set before the data so multi-slot bone indices keep their layout.
			geometry.boneIndices.setItemSize(boneIndices.getItemSize());
			geometry.setBoneIndices(boneIndices.array().clone());
		}

		geometry.animations = this.animations;
		geometry.bones = this.bones;
		geometry.tag = tag;
		geometry.setIndices(indices);

		return geometry;
	}

	/**
	 * Expands the index list so each index gets its own copy of every attribute, turning shared
	 * vertices into separate per-triangle vertices.
	 */
	public Geometry toNonIndexed() {
		if (!(this instanceof IndexedGeometry)) {
			return this;
		}

		ElementArrayBuffer indexArrayBuffer = getIndices();
		Geometry geometry = new Geometry();

		// Positions
		float[] positionsArray = null;
		if (!vertices.isEmpty()) {
			positionsArray = new float[indexArrayBuffer.length() * 3];
		}

		// Normals
		float[] normalsArray = null;
		if (!normals.isEmpty()) {
			normalsArray = new float[indexArrayBuffer.length() * 3];
		}

		// UVs
		float[] uvsArray = null;
		if (!uvs.isEmpty()) {
			uvsArray = new float[indexArrayBuffer.length() * 2];
		}

		// Groups
		float[] groupsArray = null;
		if (!groups.isEmpty()) {
			groupsArray = new float[indexArrayBuffer.length()];
		}

		// Bone indices
		float[] boneIndicesArray = null;
		// Read regardless of emptiness because it also sets the per-index stride in the copy loop.
		byte itemSize = boneIndices.getItemSize();
		if (!boneIndices.isEmpty()) {
			boneIndicesArray = new float[indexArrayBuffer.length() * itemSize];
		}

		int indicesLength = indexArrayBuffer.length();
		for (int i = 0; i < indicesLength; i++) {
			short index = indexArrayBuffer.get(i);
			this.vertices.toArray(index, positionsArray, i * 3);
			this.normals.toArray(index, normalsArray, i * 3);
			this.uvs.toArray(index, uvsArray, i * 2);
			this.groups.toArray(index, groupsArray, i);
			this.boneIndices.toArray(index, boneIndicesArray, i * itemSize);
		}

		geometry.setVertices(positionsArray);
		geometry.setNormals(normalsArray);
		geometry.setUVs(uvsArray);
		geometry.setGroups(groupsArray);
		geometry.setBoneIndices(boneIndicesArray);
		geometry.animations = this.animations;
		geometry.bones = this.bones;
		geometry.tag = tag;

		return geometry;
	}

	/* Merge */

	public Geometry merge(Geometry... geometries) {
		for (Geometry g : geometries) {
			merge(g);
		}

		return this;
	}

	/**
	 * An indexed geometry merged into a non-indexed one is expanded first so the appended data
	 * keeps the three-vertices-per-triangle layout; an indexed receiver merges the buffers without
	 * conversion.
	 */
	public Geometry merge(Geometry geometry) {
		if (geometry == null)
			return this;

		if (!(this instanceof IndexedGeometry) && geometry instanceof IndexedGeometry) {
			geometry = geometry.toNonIndexed();
		}

		vertices.merge(geometry.vertices);
		normals.merge(geometry.normals);
		tangents.merge(geometry.tangents);
		uvs.merge(geometry.uvs);
		groups.merge(geometry.groups);
		boneIndices.merge(geometry.boneIndices);

		if (boundingBox != null) {
			computeBoundingBox();
		}

		boundingRadius = 0;
		return this;
	}

	/* Draw */

	public void draw(GLRenderer renderer, int mode, int start, int count) {
		// start and count are in vertices, and count is capped at the vertex count so the draw
		// never reads past the buffer.
		GLES20.glDrawArrays(mode, start, Math.min(count, vertices.count()));
	}

	/* Remove groups */

	public Geometry remove(Geometry removedGeometry, int... groupsToRemove) {
		if (groups.isEmpty()) {
			return null;
		}

		int count = groups.count();

		// Counts the vertices belonging to the removed groups
		int repetitions = 0;
		// Counts removed vertices to size both outputs: groups [0,0,0,1,1,1] with group 1 removed
		// gives 3 kept and 3 removed.
		for (int i = 0; i < count; i++) {
			if (ArrayUtils.contains(groupsToRemove, (int) groups.get(i))) {
				repetitions++;
			}
		}

		Geometry geometry = new Geometry();
		if (!vertices.isEmpty()) {
			geometry.setVertices(new float[(vertices.count() - repetitions) * 3]);
		}

		if (!normals.isEmpty()) {
			geometry.setNormals(new float[(normals.count() - repetitions) * 3]);
		}

		if (!uvs.isEmpty()) {
			geometry.setUVs(new float[(uvs.count() - repetitions) * 2]);
		}

		// Always set, because the early return guarantees the source has groups.
		geometry.setGroups(new float[groups.count() - repetitions]);

		int i = 0;
		for (int j = 0; j < count; j++) {
			if (!ArrayUtils.contains(groupsToRemove, (int) groups.get(j))) {
				if (!vertices.isEmpty()) {
					geometry.vertices.set(i, vertices.getX(j), vertices.getY(j), vertices.getZ(j));
				}

				if (!normals.isEmpty()) {
					geometry.normals.set(i, normals.getX(j), normals.getY(j), normals.getZ(j));
				}

				if (!uvs.isEmpty()) {
					geometry.uvs.set(i, uvs.getX(j), uvs.getY(j));
				}

				geometry.groups.setX(i, groups.get(j));
				i++;
			}
		}

		// Extract the removed groups into the given geometry parameter.
		if (removedGeometry != null) {
			if (!vertices.isEmpty()) {
				removedGeometry.setVertices(new float[repetitions * 3]);
			}

			if (!normals.isEmpty()) {
				removedGeometry.setNormals(new float[repetitions * 3]);
			}

			if (!uvs.isEmpty()) {
				removedGeometry.setUVs(new float[repetitions * 2]);
			}

			removedGeometry.setGroups(new float[repetitions]);

			int k = 0;
			for (int j = 0; j < count; j++) {
				if (ArrayUtils.contains(groupsToRemove, (int) groups.get(j))) {
					if (!vertices.isEmpty()) {
						removedGeometry.vertices.set(k, vertices.getX(j), vertices.getY(j), vertices.getZ(j));
					}

					if (!normals.isEmpty()) {
						removedGeometry.normals.set(k, normals.getX(j), normals.getY(j), normals.getZ(j));
					}

					if (!uvs.isEmpty()) {
						removedGeometry.uvs.set(k, uvs.getX(j), uvs.getY(j));
					}

					removedGeometry.groups.setX(k, groups.get(j));
					k++;
				}
			}
		}

		return geometry;
	}

	/* Cloneable methods */

	@Override
	public Geometry clone() {
		return new Geometry().copy(this);
	}

	@Override
	public Geometry copy(Geometry source) {
		if (!source.vertices.isEmpty()) {
			vertices.put(source.vertices.array().clone());
		}

		if (!source.normals.isEmpty()) {
			normals.put(source.normals.array().clone());
		}

		if (!source.tangents.isEmpty()) {
			tangents.put(source.tangents.array().clone());
		}

		if (!source.uvs.isEmpty()) {
			uvs.put(source.uvs.array().clone());
		}

		if (!source.groups.isEmpty()) {
			groups.put(source.groups.array().clone());
		}

		if (!source.boneIndices.isEmpty()) {
			// The item size is set before the data so the bone layout matches the source.
			boneIndices.setItemSize(source.boneIndices.getItemSize());
			boneIndices.put(source.boneIndices.array().clone());
		}

		this.animations = source.animations;
		this.bones = source.bones;
		this.tag = source.tag;

		vertices.setNeedsUpdate(true);
		normals.setNeedsUpdate(true);
		tangents.setNeedsUpdate(true);
		uvs.setNeedsUpdate(true);
		groups.setNeedsUpdate(true);
		boneIndices.setNeedsUpdate(true);

		if (boundingBox != null) {
			computeBoundingBox();
		}

		boundingRadius = 0;
		return this;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/* Geometry iterator */

	@Override
	public Iterator<Integer> iterator() {
		return new GeometryIterator(this);
	}

	/* Clear */

	@Override
	public void onDestroy() {
		vertices.clear();
		normals.clear();
		tangents.clear();
		uvs.clear();
		groups.clear();
		boneIndices.clear();
	}

	/* Align */

	public enum AlignMode {
		CENTER,
		POSITIVE,
		NEGATIVE;
	}

	/* Volume */

	public float getVolume() {
		Triangle triangle = new Triangle();
		float result = 0;
		for (int i : this) {
			getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
			result += triangle.signedVolume();
		}

		return Math.abs(result);
	}

	/* Alignment */

	public Geometry alignTo(Geometry geometry, AlignMode alignX, AlignMode alignY, AlignMode alignZ) {
		Box3 box = computeBoundingBox();
		Box3 gBox = geometry.computeBoundingBox();
		Vector3 boxCenter = box.getCenter();
		Vector3 gBoxCenter = gBox.getCenter();
		float offsetX, offsetY, offsetZ;

		if (alignX == AlignMode.NEGATIVE) {
			offsetX = gBox.min.x - box.max.x;
		} else if (alignX == AlignMode.POSITIVE) {
			offsetX = gBox.max.x - box.min.x;
		} else {
			offsetX = gBoxCenter.x - boxCenter.x;
		}

		if (alignY == AlignMode.NEGATIVE) {
			offsetY = gBox.min.y - box.max.y;
		} else if (alignY == AlignMode.POSITIVE) {
			offsetY = gBox.max.y - box.min.y;
		} else {
			offsetY = gBoxCenter.y - boxCenter.y;
		}

		if (alignZ == AlignMode.NEGATIVE) {
			offsetZ = gBox.min.z - box.max.z;
		} else if (alignZ == AlignMode.POSITIVE) {
			offsetZ = gBox.max.z - box.min.z;
		} else {
			offsetZ = gBoxCenter.z - boxCenter.z;
		}

		return translate(offsetX * (alignX != null ? 1 : 0), offsetY * (alignY != null ? 1 : 0),
				offsetZ * (alignZ != null ? 1 : 0));
	}

	/**
	 * Same rules with a point in place of a box: for x 0..2 and point.x 10, POSITIVE moves by 10
	 * so the min lands on 10. Here a null mode is not zeroed and centers the box on the point.
	 */
	public Geometry alignTo(Vector3 point, AlignMode alignX, AlignMode alignY, AlignMode alignZ) {
		Box3 box = computeBoundingBox();
		Vector3 boxCenter = box.getCenter();
		float offsetX, offsetY, offsetZ;

		if (alignX == AlignMode.NEGATIVE) {
			offsetX = point.x - box.max.x;
		} else if (alignX == AlignMode.POSITIVE) {
			offsetX = point.x - box.min.x;
		} else {
			offsetX = point.x - boxCenter.x;
		}

		if (alignY == AlignMode.NEGATIVE) {
			offsetY = point.y - box.max.y;
		} else if (alignY == AlignMode.POSITIVE) {
			offsetY = point.y - box.min.y;
		} else {
			offsetY = point.y - boxCenter.y;
		}

		if (alignZ == AlignMode.NEGATIVE) {
			offsetZ = point.z - box.max.z;
		} else if (alignZ == AlignMode.POSITIVE) {
			offsetZ = point.z - box.min.z;
		} else {
			offsetZ = point.z - boxCenter.z;
		}

		return translate(offsetX, offsetY, offsetZ);
	}

}

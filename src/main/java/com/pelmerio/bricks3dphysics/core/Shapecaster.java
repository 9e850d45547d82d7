/*
 * Sweeps a shape in a straight line from one point to another at a fixed rotation and keeps the
 * earliest contact in a ShapecastHit that the caller supplies. intersectWorld asks the broadphase
 * for bodies using a box that encloses the whole sweep. Each child shape of each body is then
 * placed in world space and tested: convex targets directly, concave targets through the triangles
 * that lie under a local-space sweep box. Time of impact comes from repeated GjkEpa distance tests
 * that step t along the path. init must run before intersectBody, because it sets the cast and
 * clears the hit; all scratch state lives in fields of the instance.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.ConvexShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

public class Shapecaster {

	private Shape castShape;

	/**
	 * World-space box around the whole sweep, built by computeAABB for the broadphase query.
	 */
	private Box3 aabb = new Box3();

	private Vector3 from = new Vector3();
	private Vector3 to = new Vector3();
	private Quaternion quat = new Quaternion();

	private GjkEpa gjkEpa = new GjkEpa(true);
	private GjkEpa.Result gjkResult = new GjkEpa.Result();

	/**
	 * The same sweep box in a concave child's local frame, rebuilt for each such child.
	 */
	private Box3 localAABB = new Box3();

	private ArrayList<Body> bodies = new ArrayList<>();
	private ArrayList<PolyhedronShape> triangles = new ArrayList<>();

	/**
	 * When a target uses up these steps, the loop stops and no hit is recorded for it.
	 */
	private byte maxIterations = 10;
	private float tolerance = 0.001f;

	private ShapecastHit shapecastHit;

	public void init(Shape castShape, Vector3 from, Vector3 to, Quaternion quat, ShapecastHit shapecastHit) {
		this.shapecastHit = shapecastHit;
		this.castShape = castShape;
		this.from.copy(from);
		this.to.copy(to);
		this.quat.copy(quat);

		shapecastHit.reset();

		computeAABB();
	}

	/**
	 * Clears the body list first, because the broadphase appends to it.
	 */
	public void intersectWorld(World world, Shape castShape, Vector3 from, Vector3 to, Quaternion quat, ShapecastHit shapecastHit) {
		init(castShape, from, to, quat, shapecastHit);
		bodies.clear();

		world.broadphase.query(aabb, bodies);

		for (Body body : bodies) {
			intersectBody(body);
		}
	}

	public void intersectBody(Body body) {
		// Bodies with layer bit 26 set are skipped entirely.
		if (body.layers.isSet(26)) {
			return;
		}

		Vector3 position = Vector3Pool.get();
		Quaternion quaternion = QuaternionPool.get();

		for (ShapeChild child : body.children) {
			// The child's world pose is the body rotation times the child rotation, and the child
			// offset is moved by the body pose.
			body.quaternion.multiply(child.quaternion, quaternion);
			child.position.transform(body.position, body.quaternion, position);
			intersectShape(child.shape, position, quaternion);
		}

		Vector3Pool.free(position);
		QuaternionPool.free(quaternion);
	}

	private void intersectShape(Shape shape, Vector3 position, Quaternion quaternion) {
		// Any other pairing, such as a non-convex cast shape, produces no test.
		if (castShape instanceof ConvexShape && shape instanceof ConvexShape) {
			computeTimeOfImpact((ConvexShape) shape, position, quaternion);
		} else if (castShape instanceof ConvexShape && shape instanceof ConcaveShape) {
			computeLocalAABB(position, quaternion);

			((ConcaveShape) shape).query(localAABB, triangles);

			for (PolyhedronShape triangle : triangles) {
				computeTimeOfImpact(triangle, position, quaternion);
			}

			// Cleared so that the next concave query starts from an empty list.
			triangles.clear();
		}
	}

	//#region Computing methods

	private void computeTimeOfImpact(ConvexShape shape, Vector3 position, Quaternion quaternion) {
		gjkResult.reset();
		gjkEpa.testCollision((ConvexShape) castShape, shape, from, position, this.quat, quaternion, gjkResult);

		// No stepping when the first GjkEpa test reports hasHit false.
		if (!gjkResult.hasHit) {
			return;
		}

		float t = 0, dt;
		boolean reduce = false;
		byte numIterations = 0;

		Vector3 fromProj = Vector3Pool.get();
		Vector3 length = Vector3Pool.get();
		length.subVectors(to, from);

		while (gjkResult.distance > tolerance) {
			if (numIterations++ >= maxIterations) {
				break;
			}

			// The step is distance over closing speed along the normal; e.g. length (10,0,0),
			// normal (1,0,0), distance 2 gives dt -10 and nextT 0.2.
			dt = -length.dot(gjkResult.normal);
			float nextT = t - gjkResult.distance / dt;

			// Stop once the step leaves [0, 1] or stops advancing.
			if (nextT > 1 || nextT < 0 || nextT <= t) {
				t = nextT;
				break;
			}

			t = nextT;
			from.lerp(to, t, fromProj);

			gjkResult.reset();
			gjkEpa.testCollision((ConvexShape) castShape, shape, fromProj, position, this.quat, quaternion, gjkResult);

			if (!gjkResult.hasHit) {
				break;
			}

			// Negative distance means overlap at the current t, and only this exit records a hit,
			// so a start already within tolerance records nothing.
			if (gjkResult.distance < 0) {
				reduce = true;
				break;
			}
		}

		// Keeps the earliest t across all targets tested since init.
		if (reduce && t < shapecastHit.timeOfImpact) {
			shapecastHit.timeOfImpact = t;
			shapecastHit.point.copy(gjkResult.closestPointB);
			shapecastHit.normal.copy(gjkResult.normal);
			shapecastHit.hasHit = true;
		}

		Vector3Pool.free(fromProj).free(length);
	}

	private void computeAABB() {
		// Example: from (0,0,0), to (5,-3,0), radius 1 gives min (-1,-4,-1) and max (6,1,1); the
		// radius grows both sides, so the end sphere is covered too.
		Vector3 length = Vector3Pool.get().subVectors(to, from);

		// Bounding sphere.
		aabb.set(from, from).expand(castShape.boundingRadius);

		if (length.x < 0) {
			aabb.min.x += length.x;
		} else {
			aabb.max.x += length.x;
		}

		if (length.y < 0) {
			aabb.min.y += length.y;
		} else {
			aabb.max.y += length.y;
		}

		if (length.z < 0) {
			aabb.min.z += length.z;
		} else {
			aabb.max.z += length.z;
		}

		Vector3Pool.free(length);
	}

	/**
	 * Same box as computeAABB, built from the endpoints after they are moved into the target's
	 * frame, because ConcaveShape.query is given it there.
	 */
	private void computeLocalAABB(Vector3 position, Quaternion quaternion) {
		Vector3 localFrom = Vector3Pool.get();
		Vector3 localTo = Vector3Pool.get();
		Vector3 localDistance = Vector3Pool.get();

		// Transform from to local.
		Transform.worldPointToLocal(position, quaternion, from, localFrom);
		Transform.worldPointToLocal(position, quaternion, to, localTo);
		localDistance.subVectors(localTo, localFrom);

		// Bounding sphere.
		localAABB.set(localFrom, localFrom).expand(castShape.boundingRadius);

		if (localDistance.x < 0) {
			localAABB.min.x += localDistance.x;
		} else {
			localAABB.max.x += localDistance.x;
		}

		if (localDistance.y < 0) {
			localAABB.min.y += localDistance.y;
		} else {
			localAABB.max.y += localDistance.y;
		}

		if (localDistance.z < 0) {
			localAABB.min.z += localDistance.z;
		} else {
			localAABB.max.z += localDistance.z;
		}

		Vector3Pool.free(localFrom).free(localTo).free(localDistance);
	}

	//#endregion

	public byte getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		// The value is narrowed to a byte, so only 0 to 127 keep their value.
		this.maxIterations = (byte) maxIterations;
	}

	public float getTolerance() {
		return tolerance;
	}

	/**
	 * Stepping stops once the GjkEpa distance is at or below this value.
	 */
	public void setTolerance(float tolerance) {
		this.tolerance = tolerance;
	}
}

package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import java.util.ArrayList;

/**
 * Casts a segment from `from` to `to` and keeps only the nearest hit in raycastHit. The scratch
 * fields are shared, so one instance must not run two casts at once.
 */
public class Raycaster {

	//#region global

	private Box3 aabb = new Box3();
	/**
	 * This is the squared segment length, so hits farther away are dropped and the ray acts as a
	 * segment. For example, from (0,0,0) to (3,4,0) gives 25.
	 */
	private float maxDistanceSq;
	private Vector3 from = new Vector3(), to = new Vector3();
	private Vector3 direction = new Vector3();
	private Vector3 localFrom = new Vector3(), localTo = new Vector3();
	private Vector3 localDirection = new Vector3();

	//#endregion

	private Vector3 intersectionPoint = new Vector3();
	private Vector3 intersectionNormal = new Vector3();

	//#region intersectConcaveShape

	private Box3 localAABB = new Box3();

	//#endregion

	private ArrayList<Body> bodies = new ArrayList<>();
	private ArrayList<PolyhedronShape> triangles = new ArrayList<>();

	private RaycastHit<Body> raycastHit;

	private boolean backfaceCulling = true;

	/**
	 * This must run before intersectBody is called directly, because it resets the hit and sets
	 * the segment state.
	 */
	public void init(Vector3 from, Vector3 to, RaycastHit<Body> raycastHit) {
		this.raycastHit = raycastHit;
		this.from.copy(from);
		this.to.copy(to);
		raycastHit.reset();
		maxDistanceSq = from.distanceToSq(to);
		direction.subVectors(to, from).normalize();
		computeAABB();
	}

	public void intersectWorld(World world, Vector3 from, Vector3 to, RaycastHit<Body> raycastHit) {
		init(from, to, raycastHit);
		bodies.clear();

		world.broadphase.query(aabb, bodies);

		for (Body body : bodies) {
			intersectBody(body);
		}
	}

	public void intersectBody(Body body) {
		// Bodies with layer bit 27 set are skipped by raycasts.
		if (body.layers.isSet(27)) {
			return;
		}

		Vector3 position = Vector3Pool.get();
		Quaternion quaternion = QuaternionPool.get();

		for (ShapeChild child : body.children) {
			// The child's world rotation is the body rotation times the child rotation, and its
			// offset is rotated by the body and then moved by the body position.
			body.quaternion.multiply(child.quaternion, quaternion);
			child.position.transform(body.position, body.quaternion, position);
			intersectShape(child.shape, position, quaternion, body);
		}

		Vector3Pool.free(position);
		QuaternionPool.free(quaternion);
	}

	public void intersectShape(Shape shape, Vector3 position, Quaternion quaternion, Body body) {
		// This rejects early when the ray passes farther from the child's centre than its bounding
		// radius.
		if (Ray.distanceTo(from, direction, position) > shape.boundingRadius) {
			return;
		}

		switch (shape.type) {
			case Shape.SPHERE:
				intersectSphereShape(body, (SphereShape) shape, position);
				break;
			case Shape.CAPSULE:
				intersectCapsuleShape(body, (CapsuleShape) shape, position, quaternion);
				break;
			case Shape.POLYHEDRON: {
				// The polyhedron and concave tests work in shape-local space, so localFrom,
				// localTo and localDirection must be refreshed first. The sphere, capsule and
				// plane tests stay in world space.
				updateLocalTransform(position, quaternion);
				intersectPolyhedronShape(body, (PolyhedronShape) shape, quaternion);
				break;
			}
			case Shape.PLANE: {
				intersectPlaneShape(body, position, quaternion);
				break;
			}
			case Shape.TRIMESH:
			case Shape.HEIGHTFIELD:
			case Shape.COMPOUND: {
				updateLocalTransform(position, quaternion);
				intersectConcaveShape(body, (ConcaveShape) shape, quaternion);
				break;
			}
		}
	}

	//#region Intersection tests

	private void intersectSphereShape(Body body, SphereShape shape, Vector3 position) {
		if (Ray.intersectSphere(from, direction, position, shape.boundingRadius, intersectionPoint) != null) {
			if (intersectionPoint.distanceToSq(from) > maxDistanceSq) {
				return;
			}

			intersectionPoint.sub(position, intersectionNormal).normalize();
			reportIntersection(body, intersectionPoint, intersectionNormal);
		}
	}

	private void intersectCapsuleShape(Body body, CapsuleShape shape, Vector3 position, Quaternion quaternion) {
		Vector3 capPoint1 = Vector3Pool.get();
		Vector3 capPoint2 = Vector3Pool.get();
		Vector3 closestPoint = Vector3Pool.get();

		shape.getCapPoint1(capPoint1).transform(position, quaternion);
		shape.getCapPoint2(capPoint2).transform(position, quaternion);

		// The capsule is tested as a sphere of the capsule radius, centred at the point on its
		// axis closest to the cast segment.
		Line3.closestPointToLine(from, to, capPoint1, capPoint2, null, closestPoint);

		if (Ray.intersectSphere(from, direction, closestPoint, shape.radius, intersectionPoint) != null
				&& intersectionPoint.distanceToSq(from) <= maxDistanceSq) {
			intersectionPoint.sub(closestPoint, intersectionNormal).normalize();
			reportIntersection(body, intersectionPoint, intersectionNormal);
		}

		Vector3Pool.free(capPoint1).free(capPoint2).free(closestPoint);
	}

	private void intersectConcaveShape(Body body, ConcaveShape shape, Quaternion quaternion) {
		computeLocalAABB();
		shape.query(localAABB, triangles);

		for (PolyhedronShape triangle : triangles) {
			intersectTriangleShape(body, triangle, quaternion);
		}

		// query appends to the list, so it is cleared here to let the next shape start empty.
		triangles.clear();
	}

	private void intersectTriangleShape(Body body, PolyhedronShape shape, Quaternion quaternion) {
		float distance = Ray.intersectTriangle(localFrom, localDirection, shape.vertices[0], shape.vertices[1], shape.vertices[2], backfaceCulling);
		if (!Float.isNaN(distance)) {
			// The local ray is a rotated and shifted copy of the world ray, so the same distance
			// applies along the world direction.
			direction.multiply(distance, intersectionPoint).add(from);

			if (intersectionPoint.distanceToSq(from) > maxDistanceSq) {
				return;
			}

			intersectionNormal.copy(shape.normals[0]).applyQuaternion(quaternion);
			reportIntersection(body, intersectionPoint, intersectionNormal);
		}
	}

	/**
	 * This clips the ray against every face plane. inT is the latest entry and outT the earliest
	 * exit, and the ray misses once inT > outT.
	 */
	private void intersectPolyhedronShape(Body body, PolyhedronShape shape, Quaternion quaternion) {
		float numerator;
		float denominator;
		float t;

		float outT = Float.MAX_VALUE;
		float inT = 0;

		for (int f = 0; f < shape.faces.length; f++) {
			Vector3 normal = shape.normals[f];

			denominator = normal.dot(localDirection);
			numerator = normal.dot(shape.vertices[shape.faces[f][0]]) - normal.dot(localFrom);

			// A ray parallel to a face misses when its start lies outside that face.
			if (denominator == 0) {
				if (numerator < 0) {
					return;
				}
			} else {
				t = numerator / denominator;

				if (denominator < 0) {
					if (t > inT) {
						intersectionNormal.copy(normal);
						inT = t;
					}
				} else {
					if (t < outT) {
						outT = t;
					}
				}

				if (inT > outT) {
					return;
				}
			}
		}

		// If inT is still 0, no entry face was crossed ahead of from, which includes starting
		// inside. Such cases are not reported.
		if (inT != 0) {
			direction.multiply(inT, intersectionPoint).add(from);

			if (intersectionPoint.distanceToSq(from) > maxDistanceSq) {
				return;
			}

			// The normal of the entry face was kept in local space, so it is rotated to world
			// space here.
			intersectionNormal.applyQuaternion(quaternion);

			reportIntersection(body, intersectionPoint, intersectionNormal);
		}
	}

	private void intersectPlaneShape(Body body, Vector3 position, Quaternion quaternion) {
		// The plane's normal is local +Z. The constant places the plane through position, so that
		// n·p + constant = 0.
		intersectionNormal.set(0, 0, 1).applyQuaternion(quaternion);

		float constant = -position.dot(intersectionNormal);

		if (Ray.intersectPlane(from, direction, intersectionNormal, constant, intersectionPoint) != null) {
			if (intersectionPoint.distanceToSq(from) > maxDistanceSq) {
				return;
			}

			reportIntersection(body, intersectionPoint, intersectionNormal);
		}
	}

	private void reportIntersection(Body body, Vector3 point, Vector3 normal) {
		// With culling on, hits whose normal points along the ray are ignored for every shape
		// type.
		if (backfaceCulling && normal.dot(direction) > 0) {
			return;
		}

		float distance = from.distanceTo(point);
		// Only a hit nearer than all earlier ones since init replaces the stored one.
		if (distance < raycastHit.distance || !raycastHit.hasHit) {
			raycastHit.hasHit = true;
			raycastHit.normal.copy(normal);
			raycastHit.point.copy(point);
			raycastHit.object = body;
			raycastHit.distance = distance;
		}
	}

	//#endregion

	//#region Computing methods

	private void computeAABB() {
		// This is the segment's bounding box, used for the broadphase query.
		aabb.min.x = Math.min(to.x, from.x);
		aabb.min.y = Math.min(to.y, from.y);
		aabb.min.z = Math.min(to.z, from.z);

		aabb.max.x = Math.max(to.x, from.x);
		aabb.max.y = Math.max(to.y, from.y);
		aabb.max.z = Math.max(to.z, from.z);
	}

	private void computeLocalAABB() {
		// This is the same box in the shape's local frame, used to query the triangles of a
		// concave shape.
		localAABB.min.x = Math.min(localTo.x, localFrom.x);
		localAABB.min.y = Math.min(localTo.y, localFrom.y);
		localAABB.min.z = Math.min(localTo.z, localFrom.z);

		localAABB.max.x = Math.max(localTo.x, localFrom.x);
		localAABB.max.y = Math.max(localTo.y, localFrom.y);
		localAABB.max.z = Math.max(localTo.z, localFrom.z);
	}

	//#endregion

	//#region Update methods

	private void updateLocalTransform(Vector3 position, Quaternion quaternion) {
		Transform.worldPointToLocal(position, quaternion, from, localFrom);
		Transform.worldPointToLocal(position, quaternion, to, localTo);
		localDirection.subVectors(localTo, localFrom).normalize();
	}

	//#endregion

	public boolean isBackfaceCulling() {
		return backfaceCulling;
	}

	public void setBackfaceCulling(boolean backfaceCulling) {
		this.backfaceCulling = backfaceCulling;
	}
}

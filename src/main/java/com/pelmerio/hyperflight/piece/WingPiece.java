/*
 * Builds the mesh for a wing piece from named 2D outlines in an SVG file, and decides whether a
 * requested size suits a wing. The outline whose name starts with "Wing" is scaled to width by
 * depth and extruded to the piece height. When enough curve segments are available, a rounded
 * "Tube" edge is swept along its own path. The "ControlSurface" outline is extruded separately and
 * tagged with group 1 and bone 0. After merging, centering, turning upright and corner alignment,
 * a single bone is placed on the control surface's hinge line, and size checks use a
 * width-to-depth ratio window that the two setters can change.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

public class WingPiece extends ScalablePiece implements BaseWingPiece {
	/**
	 * Width divided by depth must fall in this range for onValidateSize to accept a size; the
	 * defaults allow 1.5 to 2.4.
	 */
	private float minRatio = 1.5f;
	private float maxRatio = 2.4f;

	public WingPiece(PieceHelper pieceHelper) {
		super(pieceHelper);
		maxScale.set(16.0f);
		colliderType = ColliderType.POLYHEDRON;
	}

	@Override
	public Geometry getGeometry() {
		final ArrayAssoc<Shape> shapes = SVGShapeLoader.load(
				helper.context, "wing_shapes/" + filename);

		Shape wingShape = null;
		Shape tubeShape = null;
		Shape controlSurfaceShape = null;

		// Only the name prefix is matched, so when several outlines share a prefix the last one in
		// load order is used.
		for (int a = 0; a < shapes.size(); a++) {
			final String name = shapes.keyAt(a);

			if (name.startsWith("Wing"))
				wingShape = shapes.valueAt(a);
			else if (name.startsWith("Tube"))
				tubeShape = shapes.valueAt(a);
			else if (name.startsWith("ControlSurface"))
				controlSurfaceShape = shapes.valueAt(a);
		}

		// With fewer than 12 curve segments the rounded tube edge is dropped and only the flat
		// extruded wing remains.
		if (helper.curveSegments < 12)
			tubeShape = null;

		final Vector2 boundingSize = wingShape.
				computeBoundingBox().getSize();
		// Maps the wing outline's bounding box onto the piece footprint; an outline 128 by 64
		// units for a 512 by 256 piece gives a factor of (4, 4). The control surface and tube get
		// the same factor so they stay in register with the wing.
		final Vector2 factor = new Vector2(width, depth).divide(boundingSize);

		wingShape.scale(factor.x, factor.y);
		controlSurfaceShape.scale(factor.x, factor.y);

		Geometry geometry = new ShapeGeometry(wingShape, height, helper.curveSegments);
		geometry.uvs.clear();

		if (tubeShape != null) {
			tubeShape.scale(factor.x, factor.y);

			// Integer division, so a height of 9 gives a radius of 4.
			final int radius = height / 2;
			// The start angle follows the winding of the tube path, so the half-circle sweep faces
			// the same way whichever direction the path runs.
			final float startAngle = ShapeUtils.isClockwise(tubeShape.getPoints()) ? 0 : -(float) Math.PI;

			// Sweeps a half circle (PI) of this radius along the tube path with seven times as
			// many steps along the path as around it, then shifts it up by the radius along Z.
			final Geometry tube = new TubeGeometry(tubeShape, radius, helper.curveSegments * 7,
					helper.curveSegments, startAngle, (float) Math.PI, false).translateZ(radius);

			tube.uvs.clear();
			geometry.merge(tube);
		}

		// Group 0 and bone index -1 mark the fixed wing body, so computeControlSurfacePivot can
		// find the control-surface vertices by group 1 alone.
		geometry.setGroups(0.0f);
		geometry.setBoneIndices(-1.0f);

		Geometry controlSurfaceGeometry = new ShapeGeometry(controlSurfaceShape, height, helper.curveSegments);
		controlSurfaceGeometry.uvs.clear();
		controlSurfaceGeometry.setGroups(1.0f);
		controlSurfaceGeometry.setBoneIndices(0);

		// Centering runs on the merged bounds; rotating by -PI/2 about X moves the extrusion axis
		// from Z onto Y, the height axis.
		geometry.merge(controlSurfaceGeometry).center().rotateX(-(float) (Math.PI / 2));
		PieceHelper.alignGeometryToCorner(geometry, width, height, depth);

		geometry.setBones(new Bone());

		// Runs last so the pivot is found in the final, aligned coordinates.
		computeControlSurfacePivot(geometry);

		return geometry;
	}

	/**
	 * The first pass gets the X center of all group-1 vertices. In the second pass, vertices at or
	 * right of that center push the line start toward the largest x and z, and vertices left of it
	 * push the end toward the smallest x and largest z. For example, right-side points (10,5) and
	 * (20,8) with left-side points (-20,6) and (-10,5) give start (20,8), end (-20,6) and a bone
	 * at (0, 0, 7). The bone is turned about Y to follow the line, and copies of its resting
	 * position and rotation go into its tag.
	 */
	private static void computeControlSurfacePivot(Geometry geometry) {
		final Box3 boundingBox3 = new Box3();
		final Vector3 tempVector3 = new Vector3();

		for (int a = 0; a < geometry.vertices.count(); a++)
			if (geometry.groups.get(a) == 1.0f) {
				tempVector3.fromArrayBuffer(geometry.vertices, a);
				boundingBox3.expand(tempVector3);
			}

		final Vector3 boundingBoxCenter3 = boundingBox3.getCenter();
		final Line2 line2 = new Line2();
		// Seeding with extreme values lets the first vertex on each side replace them through max
		// and min.
		line2.start.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
		line2.end.set(Float.MAX_VALUE, -Float.MAX_VALUE);

		for (int a = 0; a < geometry.vertices.count(); a++)
			if (geometry.groups.get(a) == 1.0f) {
				tempVector3.fromArrayBuffer(geometry.vertices, a);

				if (tempVector3.x >= boundingBoxCenter3.x) {
					line2.start.x = Math.max(line2.start.x, tempVector3.x);
					line2.start.y = Math.max(line2.start.y, tempVector3.z);
				} else if (tempVector3.x < boundingBoxCenter3.x) {
					line2.end.x = Math.min(line2.end.x, tempVector3.x);
					line2.end.y = Math.max(line2.end.y, tempVector3.z);
				}
			}

		final Vector2 boundingBoxCenter2 = line2.getCenter();
		final Bone bone = geometry.getBones()[0];

		bone.position.set(boundingBoxCenter2.x, 0.0f, boundingBoxCenter2.y);

		float angle = line2.getAngle();

		// When the line's angle is close to ±PI/2, no Y rotation is applied.
		if (!Mathf.isAlmostEquals(Math.abs(angle), (float) (Math.PI / 2)))
			bone.rotateY(-angle);

		bone.setTag(new Object[]{bone.position.clone(), bone.quaternion.clone()});
	}

	@Override
	protected boolean onValidateSize(short width, short height, short depth) {
		// Width 512 and depth 256 give a ratio of 2.0 and pass; width 512 with depth 128 gives 4.0
		// and fails. Width must also be at least 256, depth at least 128, and height no more than
		// 16.
		final float ratio = (float) width / (float) depth;
		return ratio >= minRatio && ratio <= maxRatio && width >= 256 && height <= 16 && depth >= 128;
	}

	@Override
	public void setMinRatio(float minRatio) {
		this.minRatio = minRatio;
	}

	@Override
	public void setMaxRatio(float maxRatio) {
		this.maxRatio = maxRatio;
	}
}

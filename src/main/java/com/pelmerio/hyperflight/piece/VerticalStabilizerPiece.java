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

/**
 * Vertical tail surface whose outline comes from an SVG asset chosen by the piece's filename: a
 * "Wing" shape for the fixed part, an optional "Tube" shape for a rounded edge and a
 * "ControlSurface" shape for the movable part. The shapes are scaled to the depth and height,
 * extruded over the width and merged into one geometry, with the control surface in group 1 bound
 * to bone 1. A hinge pivot is then derived from the control surface vertices and stored on the
 * first bone. onValidateSize restricts the depth to height ratio and the minimum sizes, and the
 * ratio bounds can be changed through setMinRatio and setMaxRatio.
 */
public class VerticalStabilizerPiece extends ScalablePiece implements BaseWingPiece {
  private float minRatio = 0.7f;
  private float maxRatio = 1.3f;

  public VerticalStabilizerPiece(PieceHelper pieceHelper) {
    super(pieceHelper);

    colliderType = ColliderType.POLYHEDRON;

    // Allows scaling up to 7 on each axis instead of the default 8.
    maxScale.set(7.0f);
  }

  @Override
  public Geometry getGeometry() {
    ArrayAssoc<Shape> shapes = SVGShapeLoader.load(helper.context, "wing_shapes/" + filename);
    Shape wingShape = null;
    Shape tubeShape = null;
    Shape controlSurfaceShape = null;

    // Shapes are matched by id prefix; if more than one id matches a prefix, the last one wins.
    for (int i = 0; i < shapes.size(); i++) {
      String id = shapes.keyAt(i);

      if (id.startsWith("Wing")) {
        wingShape = shapes.valueAt(i);
      } else if (id.startsWith("Tube")) {
        tubeShape = shapes.valueAt(i);
      } else if (id.startsWith("ControlSurface")) {
        controlSurfaceShape = shapes.valueAt(i);
      }
    }

    // Below 12 curve segments the rounded tube is left out.
    if (helper.curveSegments < 12) {
      tubeShape = null;
    }

    Vector2 shapeSize = wingShape.computeBoundingBox().getSize();
    // Per-axis factor that stretches the wing outline to depth by height; the same factor is
    // applied to the other shapes so they stay aligned with the wing.
    Vector2 factor = new Vector2(depth, height).divide(shapeSize);

    wingShape.scale(factor.x, factor.y);
    controlSurfaceShape.scale(factor.x, factor.y);

    Geometry wingGeometry = new ShapeGeometry(wingShape, width, helper.curveSegments);
    wingGeometry.uvs.clear();

    if (tubeShape != null) {
      tubeShape.scale(factor.x, factor.y);

      // The tube radius is half the extrusion thickness so it matches the faces of the extruded
      // wing.
      float tubeRadius = width / 2;
      // Starts at 0 or -pi depending on winding so the half tube, swept over pi, bulges outward.
      float startAngle = ShapeUtils.isClockwise(tubeShape.getPoints()) ? 0 : -(float) Math.PI;

      Geometry tubeGeometry = new TubeGeometry(tubeShape, tubeRadius, helper.curveSegments * 7, helper.curveSegments, startAngle, (float) Math.PI, false)
          .translateZ(tubeRadius);

      tubeGeometry.uvs.clear();

      wingGeometry.merge(tubeGeometry);
    }

    // Group 0 with bone index -1 marks the fixed wing vertices; group 1 with bone 1 marks the
    // control surface, which the pivot step selects.
    wingGeometry.setGroups(0);
    wingGeometry.setBoneIndices(-1);

    Geometry controlGeometry = new ShapeGeometry(controlSurfaceShape, width, helper.curveSegments);
    controlGeometry.uvs.clear();
    controlGeometry.setGroups(1);
    controlGeometry.setBoneIndices(1);

    // Centered before rotating so both turns happen about the middle, giving the final orientation
    // before corner alignment.
    wingGeometry.merge(controlGeometry).center().rotateX((float) Math.PI).rotateY(-Mathf.HALF_PI);

    PieceHelper.alignGeometryToCorner(wingGeometry, width, height, depth);
    // Two bones, the second having the first as parent.
    wingGeometry.setBones(new Bone(), new Bone().setParentIndex((short) 0));

    computeControlSurfacePivot(wingGeometry);

    return wingGeometry;
  }

  /**
   * Places the first bone at the hinge of the control surface: the hinge line joins the
   * farthest-back Z of the upper half at its top Y to the farthest-back Z of the lower half at its
   * bottom Y, using only group 1 vertices.
   */
  private static void computeControlSurfacePivot(Geometry geometry) {
    Box3 box = new Box3();
    Vector3 v = new Vector3();

    // The first pass finds the control surface bounds so its center can split vertices into upper
    // and lower halves.
    for (int i = 0; i < geometry.vertices.count(); i++) {
      if (geometry.groups.get(i) == 1) {
        v.fromArrayBuffer(geometry.vertices, i);
        box.expand(v);
      }
    }

    Vector3 center = box.getCenter();
    Line2 line = new Line2();
    // Both ends start at extreme values so the first max or min in each half replaces them.
    line.start.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
    line.end.set(-Float.MAX_VALUE, Float.MAX_VALUE);

    for (int i = 0; i < geometry.vertices.count(); i++) {
      if (geometry.groups.get(i) == 1) {
        v.fromArrayBuffer(geometry.vertices, i);

        if (v.y >= center.y) {
          line.start.x = Math.max(line.start.x, v.z);
          line.start.y = Math.max(line.start.y, v.y);
        } else if (v.y < center.y) {
          line.end.x = Math.max(line.end.x, v.z);
          line.end.y = Math.min(line.end.y, v.y);
        }
      }
    }

    // Line points are (z, y), so the pivot is set as position (0, y, z).
    Vector2 pivotPoint = line.getCenter();
    Bone bone = geometry.getBones()[0];
    bone.position.set(0, pivotPoint.y, pivotPoint.x);

    float angle = line.getAngle();

    // Rotation about X is applied only when the hinge line is not vertical.
    if (!Mathf.isAlmostEquals(Math.abs(angle), Mathf.HALF_PI)) {
      bone.rotateX(-(angle + Mathf.HALF_PI));
    }

    // The tag holds copies of the rest position and rotation, so later bone changes do not alter
    // them.
    bone.setTag(new Object[]{bone.position.clone(), bone.quaternion.clone()});
  }

  @Override
  protected boolean onValidateSize(short width, short height, short depth) {
    // Accepts only a depth-to-height ratio within the bounds, width at most 16 and height and
    // depth at least 64; e.g. height 64 and depth 80 (1.25) pass, while depth 96 (1.5) fails.
    float ratio = (float) depth / height;

    return ratio >= minRatio && ratio <= maxRatio && width <= 16 && height >= 64 &&
        depth >= 64;
  }

  @Override
  public void setMinRatio(float ratio) {
    minRatio = ratio;
  }

  @Override
  public void setMaxRatio(float ratio) {
    maxRatio = ratio;
  }
}

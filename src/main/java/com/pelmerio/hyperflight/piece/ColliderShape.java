/*
 * Builds, for one piece view, the physics shapes used for collision and a matching geometry that
 * becomes the view's collider mesh and sets its mass. update chooses the build from the piece's
 * collider type, unless the piece is an UpdateColliderShapeListener that reports it handled the
 * update itself. Curve detail on the shared PieceHelper is halved for the build and restored
 * afterwards. Any exception falls back to a box of the view's dimensions. Shapes and mass stay on
 * this object until the next update or setter call.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

/**
 * Builds the physics collider shapes of a piece view, together with a lower detail collider geometry
 * that is used for the collider mesh and the mass.
 * If building the collider fails, a box of the piece dimensions is used instead.
 * Model pieces get their collider shapes from their "ColliderShape" markers.
 */
public class ColliderShape {
    protected final PieceView pieceView;
    /**
     * Set by update or setShapes; for MODEL pieces it is null when the model has no markers named
     * "ColliderShape".
     */
    protected Shape[] shapes;
    /**
     * Recomputed from the collider geometry each time setGeometry runs; 0 when that geometry is
     * null.
     */
    public float mass;

    public ColliderShape(PieceView pieceView) {
        this.pieceView = pieceView;
    }

    public void update() {
        Geometry geometry = null;

        if (pieceView.piece instanceof UpdateColliderShapeListener) {
            UpdateColliderShapeListener updateColliderShapeListener = (UpdateColliderShapeListener) pieceView.piece;

            // A true result means the listener already set up the collider, so neither the shapes
            // nor the mass are recomputed here.
            if (updateColliderShapeListener.updateColliderShape(pieceView)) {
                return;
            }
        }

        short width = pieceView.width;
        short depth = pieceView.depth;
        short height = pieceView.height;

        PieceHelper helper = pieceView.piece.helper;
        // Halving is integer division on the shared helper, e.g. 7 becomes 3, so every piece
        // geometry built below uses fewer curve segments; the finally block puts the saved count
        // back even when the build throws.
        byte curveSegments = helper.curveSegments;
        helper.curveSegments /= 2;

        try {
            Piece.ColliderType type = pieceView.piece.getColliderType();
            switch (type) {
                case BOX:
                    geometry = new BoxGeometry(width, height, depth);
                    shapes = new Shape[]{new BoxShape(width, height, depth)};
                    break;
                case POLYHEDRON:
                    if (pieceView.piece instanceof ConfigurablePiece) {
                        ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
                        // The piece object is shared, so its current values are saved, replaced by
                        // this view's config for the build, and restored right after.
                        configurablePiece.saveState().load(pieceView.config);
                        geometry = configurablePiece.getGeometry();
                        configurablePiece.restoreState();
                    } else {
                        geometry = pieceView.viewMesh.getGeometry().clone();
                    }
                    shapes = new Shape[]{new PolyhedronShape(geometry)};
                    break;
                case CYLINDER: {
                    // The larger footprint side sets the diameter, e.g. width 64 and depth 32 give
                    // radius 32; mesh and shape both use 8 sides.
                    int radius = Math.max(width, depth) / 2;
                    geometry = new CylinderGeometry(radius, radius, height, 8);
                    shapes = new Shape[]{new CylinderShape(radius, height, 8)};
                    break;
                }
                case WHEEL: {
                    // The cylinder is built along its own height axis with length width, then
                    // turned a quarter turn about Z so the wheel axis runs along X; the radius
                    // comes from the larger of height and depth.
                    int radius = Math.max(height, depth) / 2;
                    geometry = new CylinderGeometry(radius, radius, width, 12).rotateZ(Mathf.HALF_PI);
                    shapes = new Shape[]{new PolyhedronShape(geometry)};
                    break;
                }
                case MODEL:
                    pieceView.piece.loadModel();
                    geometry = new Geometry();
                    // The empty geometry is filled with the hull of each collider marker.
                    shapes = createColliderShapesFromMarkers(pieceView, geometry);
                    break;
            }

            // Without a geometry this throws and the box fallback below is used
            geometry.normals.clear();
            geometry.uvs.clear();
        } catch (Exception e) {
            // Fallback for any failure in the build, including a null collider type or a null
            // geometry.
            geometry = new BoxGeometry(width, height, depth);
            shapes = new Shape[]{new BoxShape(width, height, depth)};
        } finally {
            helper.curveSegments = curveSegments;
            // Runs after a successful build and after the fallback, so the collider mesh and mass
            // follow the shapes just set.
            setGeometry(geometry);
        }
    }

    public Shape[] getShapes() {
        return shapes;
    }

    public void setShapes(Shape[] shapes) {
        this.shapes = shapes;
    }

    public void setGeometry(Geometry geometry) {
        pieceView.colliderMesh.setGeometry(geometry);
        mass = computeMass(geometry);
    }

    public static float computeMass(Geometry geometry) {
        // Volume divided by 64 squared (4096); e.g. a volume of 262144 gives a mass of 64.
        return geometry == null ? 0 : (float) (geometry.getVolume() / Math.pow(64, 2));
    }

    /**
     * Makes one convex PolyhedronShape per marker named "ColliderShape" from the hull of its
     * vertices, and merges each hull's geometry into colliderGeometry; a first pass counts these
     * markers so the array has exactly that size, and null is returned when there are none,
     * leaving colliderGeometry unchanged.
     */
    public static Shape[] createColliderShapesFromMarkers(PieceView pieceView, Geometry colliderGeometry) {
        ArrayList<Marker> markers = pieceView.piece.getMarkers();

        // One QuickHull is reused; its vertices, faces and geometry are read right after each
        // compute, before the next marker replaces them.
        QuickHull quickHull = new QuickHull();
        int count = 0;
        for (Marker marker : markers) {
            if (marker.name.equals("ColliderShape")) count++;
        }
        if (count == 0) return null;

        Shape[] shapes = new Shape[count];

        int index = 0;
        for (Marker marker : markers) {
            if (marker.name.equals("ColliderShape")) {
                quickHull.compute(marker.vertices);
                Vector3[] vertices = quickHull.getVertices();
                short[][] faces = quickHull.getFaces(false);
                shapes[index] = new PolyhedronShape(vertices, faces);
                colliderGeometry.merge(quickHull.getGeometry(false));
                index++;
            }
        }

        return shapes;
    }
}

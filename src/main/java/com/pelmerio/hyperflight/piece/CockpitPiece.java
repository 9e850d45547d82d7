/*
 * Builds a cockpit windshield procedurally unless the piece is model-based; model pieces fall back
 * to the base class for geometry and material and refuse every resize. createWindshieldGeometry
 * wraps two rounded outlines in a convex hull and slices the result along border planes. At higher
 * curve detail, getGeometry then extrudes that solid four times to raise a frame. createMaterial
 * pairs a plain frame colour with a reflective windshield material across the geometry's groups.
 * At most two are allowed per vehicle, at scales from 4x2x2 to 8x4x4.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.GeometryExtruder;
import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * 驾驶舱部件
 */
public class CockpitPiece extends ScalablePiece {
    /**
     * BORDER_SIZE is the corner radius of both outlines and the frame width; half of it (6)
     * offsets the slicing and clipping planes.
     */
    private static final byte BORDER_SIZE = 12; // 边框大小

    public CockpitPiece(PieceHelper helper) {
        super(helper);
        maxNumberPerVehicle = 2;
        minScale.set(4, 2, 2);
        maxScale.set(8, 4, 4);
    }

    @Override protected boolean onValidateSize(short width, short height, short depth) {
        // Model pieces fail validation whatever the size; all other pieces are checked against the
        // scale limits.
        return !isModelPiece() && super.onValidateSize(width, height, depth);
    }

    private Geometry createWindshieldGeometry() {
        // The halves use integer division, so odd sizes round down; for example, width 9 gives 4.
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int halfDepth = depth / 2;

        // This is the full-depth outline: a straight edge along z=0, with its two far corners
        // rounded at radius BORDER_SIZE, then shifted so it is centred on the origin in X and Z.
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(width, 0);
        shape.arcTo(width, depth, BORDER_SIZE * 2, depth, BORDER_SIZE);
        shape.arcTo(0, depth, 0, 0, BORDER_SIZE);
        shape.lineTo(0, 0);
        shape.translate(-halfWidth, -halfDepth);
        ArrayList<Vector2> topPoints = shape.getPoints(helper.curveSegments / 2);

        // The second outline is only 32 deep but is shifted by the same halfDepth, so it shares
        // the first outline's starting edge. With depth 64, the first spans z -32 to 32 and this
        // one spans -32 to 0.
        shape.clear();
        shape.moveTo(0, 0);
        shape.lineTo(width, 0);
        shape.arcTo(width, 32, BORDER_SIZE * 2, 32, BORDER_SIZE);
        shape.arcTo(0, 32, 0, 0, BORDER_SIZE);
        shape.lineTo(0, 0);
        shape.translate(-halfWidth, -halfDepth);
        ArrayList<Vector2> bottomPoints = shape.getPoints(helper.curveSegments / 2);

        ArrayList<Vector3> vertices = new ArrayList<>();
        // The full outline is laid at y=-halfHeight and again 8 higher. This gives a straight band
        // of height 8 before the hull tapers to the short outline at y=+halfHeight.
        for (Vector2 point : topPoints) {
            vertices.add(new Vector3(point.x, -halfHeight, point.y));
            vertices.add(new Vector3(point.x, -halfHeight + 8, point.y));
        }
        for (Vector2 point : bottomPoints) {
            vertices.add(new Vector3(point.x, halfHeight, point.y));
        }

        // QuickHull wraps all these points in one convex solid, which forms the windshield's rough
        // body.
        Geometry geometry = new QuickHull().compute(vertices).getGeometry();
        Plane plane = new Plane();

        // 沿各平面切开几何体，以便之后挤出边框
        plane.setFromNormalAndCoplanarPoint(Vector3.down, new Vector3(0, halfHeight - 8 - BORDER_SIZE / 2, 0));
        // Each cut keeps both sides: slicing with a plane and with its flip, then merging, only
        // adds edges along that plane. The cuts sit at y=halfHeight-14, y=-halfHeight+14, x=2,
        // x=-2 and z=-halfDepth+6, the same positions getGeometry later gives the extruder.
        geometry = GeometrySlicer.slice(geometry, plane).merge(GeometrySlicer.slice(geometry, plane.flip()));
        plane.setFromNormalAndCoplanarPoint(Vector3.up, new Vector3(0, -halfHeight + 8 + BORDER_SIZE / 2, 0));
        geometry = GeometrySlicer.slice(geometry, plane).merge(GeometrySlicer.slice(geometry, plane.flip()));
        plane.setFromNormalAndCoplanarPoint(Vector3.right, new Vector3(2, 0, 0));
        geometry = GeometrySlicer.slice(geometry, plane).merge(GeometrySlicer.slice(geometry, plane.flip()));
        plane.setFromNormalAndCoplanarPoint(Vector3.left, new Vector3(-2, 0, 0));
        geometry = GeometrySlicer.slice(geometry, plane).merge(GeometrySlicer.slice(geometry, plane.flip()));
        plane.setFromNormalAndCoplanarPoint(Vector3.forward, new Vector3(0, 0, -halfDepth + BORDER_SIZE / 2));
        geometry = GeometrySlicer.slice(geometry, plane).merge(GeometrySlicer.slice(geometry, plane.flip()));

        // The merged slices are converted to indexed form, and removeDoubles is applied before
        // returning.
        return geometry.toIndexed().removeDoubles();
    }

    @Override public Geometry getGeometry() {
        if (isModelPiece()) {
            return super.getGeometry();
        }

        Geometry geometry = createWindshieldGeometry();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int halfDepth = depth / 2;

        GeometryExtruder.Options options = new GeometryExtruder.Options();
        // Each pass extrudes by -2 with markFaces on and is limited by its clip planes. The up,
        // down and back planes reuse the slice positions from createWindshieldGeometry.
        options.extrudeAmount = -2;
        options.markFaces = true;
        // With 6 or fewer curve segments, the bare sliced hull is returned without a frame.
        if (helper.curveSegments > 6) {
            Plane upClipPlane = new Plane(Vector3.up, new Vector3(0, -halfHeight + 8 + BORDER_SIZE / 2, 0));
            Plane downClipPlane = new Plane(Vector3.down, new Vector3(0, halfHeight - 8 - BORDER_SIZE / 2, 0));
            Plane backClipPlane = new Plane(Vector3.forward, new Vector3(0, 0, -halfDepth + BORDER_SIZE / 2));
            // Passes 1 and 2 use side planes at x=+halfWidth and x=-halfWidth together with the
            // shared up, down and back planes.
            options.clipPlanes = new Plane[] { new Plane(Vector3.right, new Vector3(halfWidth, 0, 0)),
                    upClipPlane, downClipPlane, backClipPlane };
            Geometry extrudeGeometry1 = GeometryExtruder.extrude(geometry, options);
            options.clipPlanes = new Plane[] { new Plane(Vector3.left, new Vector3(-halfWidth, 0, 0)),
                    upClipPlane, downClipPlane, backClipPlane };
            Geometry extrudeGeometry2 = GeometryExtruder.extrude(extrudeGeometry1, options);
            // Passes 3 and 4 cover the band from x=2 to x=halfWidth-12, and its mirror, in front
            // of z=-halfDepth+32, where the short outline ends. For example, width 64 gives x 2 to
            // 20.
            options.clipPlanes = new Plane[] { new Plane(Vector3.right, new Vector3(2, 0, 0)),
                    new Plane(Vector3.left, new Vector3(halfWidth - BORDER_SIZE, 0, 0)),
                    upClipPlane, downClipPlane,
                    new Plane(Vector3.forward, new Vector3(0, 0, -halfDepth + 32)) };
            Geometry extrudeGeometry3 = GeometryExtruder.extrude(extrudeGeometry2, options);
            options.clipPlanes = new Plane[] { new Plane(Vector3.left, new Vector3(-2, 0, 0)),
                    new Plane(Vector3.right, new Vector3(-halfWidth + BORDER_SIZE, 0, 0)),
                    upClipPlane, downClipPlane,
                    new Plane(Vector3.forward, new Vector3(0, 0, -halfDepth + 32)) };
            // Vertices are merged under a threshold of 35, with an extra plane at y=-halfHeight+8,
            // the top of the straight band.
            int mergeAngleThreshold = 35;
            geometry = GeometryExtruder.extrude(extrudeGeometry3, options).toIndexed()
                    .mergeVertices(mergeAngleThreshold, new Plane[] { new Plane(Vector3.up, new Vector3(0, -halfHeight + 8, 0)) });
        }
        return geometry;
    }

    @Override public Material createMaterial(int... colors) {
        if (isModelPiece()) {
            return super.createMaterial(colors);
        }
        // The geometry is built here so that createFromGeometry can read its face groups.
        Geometry geometry = getGeometry();
        // The windshield material is made from both parsed colours, and the frame material from
        // the first one only.
        int[] parsedColors = PieceHelper.parseColors(new Object[]{0, 1}, colors);
        // The cast relies on the base createMaterial returning a MeshGouraudMaterial for these
        // colours. The cube texture with reflectivity 0.2 gives the glass a faint reflection.
        MeshGouraudMaterial windshieldMaterial = (MeshGouraudMaterial) super.createMaterial(parsedColors);
        windshieldMaterial.setEnvironmentTexture(helper.getCubeReflectionTexture());
        windshieldMaterial.setReflectivity(0.2f);
        // Group 0 gets the plain frame colour and group 1 gets the reflective windshield material.
        return MultiMaterial.createFromGeometry(geometry, new Material[] { super.createMaterial(parsedColors[0]),
                windshieldMaterial });
    }
}

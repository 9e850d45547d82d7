/*
 * Builds the mesh for a slanted box piece. A 2D profile of a diagonal strip is drawn in the
 * depth–height plane, extruded across the width, turned about Y and centered. The stored "corner"
 * style decides whether the profile's corners are sharp or rounded, and the stored "thickness"
 * sets the strip width; reset puts both back to their defaults.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * This class contains all the information about the diagonal box vehicle piece.
 *
 */
public class DiagonalBoxPiece extends ScalablePiece {
    public DiagonalBoxPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        minScale.set(0.5f, 2f, 2f);
    }

    @Override
    public Geometry getGeometry() {
        // Stored thickness is in units of 32, so the default of 1 gives a strip 32 wide.
        float thickness = values.getFloat("thickness") * 32;
        // The stored "corner" integer is used as an ordinal of BoxPiece.CornerStyle, so it must
        // lie within that enum's range; 0, the reset default, picks the first constant.
        BoxPiece.CornerStyle cornerStyle = BoxPiece.CornerStyle.values()[values.getInt("corner")];
        // With thickness 32, CIRCULAR rounds with radius 16 and every other style with radius 8.
        float cornerRadius = thickness * (cornerStyle == BoxPiece.CornerStyle.CIRCULAR ? 0.5f : 0.25f);

        Shape shape = new Shape();

        switch (cornerStyle) {
            case NORMAL: {
                // Sharp strip: the bottom edge runs from (depth,0) back by thickness, a diagonal
                // reaches the left side at height minus thickness, the side goes up to (0,height),
                // and the outer diagonal closes back to the start.
                shape.moveTo(depth, 0);
                shape.lineTo(depth - thickness, 0);
                shape.lineTo(0, height - thickness);
                shape.lineTo(0, height);
                shape.lineTo(depth, 0);
                break;
            }
            case CIRCULAR:
            case CURVED: {
                // Each roundCorner call gets a point before the corner, the corner and a point
                // after it. This one goes from the midpoint of the outer diagonal, through
                // (depth,0), to the middle of the bottom edge. Unlike the sharp case, the top edge
                // here runs from (0,height) to (thickness,height).
                shape.roundCorner(0.5f * (depth + thickness), 0.5f * height,
                        depth, 0, depth - 0.5f * thickness, 0, cornerRadius);
                shape.lineTo(depth - 0.5f * thickness, 0);
                shape.roundCorner(depth - 0.5f * thickness, 0, depth - thickness, 0,
                        0.5f * (depth - thickness), 0.5f * height, cornerRadius);
                shape.lineTo(0.5f * (depth - thickness), 0.5f * height);
                shape.roundCorner(0.5f * (depth - thickness), 0.5f * height, 0, height,
                        0.5f * thickness, height, cornerRadius);
                shape.lineTo(0.5f * thickness, height);
                shape.roundCorner(0.5f * thickness, height, thickness, height,
                        depth, 0, cornerRadius);
                shape.lineTo(0.5f * (depth + thickness), 0.5f * height);
                break;
            }
            // The bottom corners stay sharp; only the two top corners at (0,height) and
            // (thickness,height) are rounded.
            case CURVED_TOP: {
                shape.moveTo(depth, 0);
                shape.lineTo(depth - thickness, 0);
                shape.roundCorner(depth - thickness, 0, 0, height,
                        0.5f * thickness, height, cornerRadius);
                shape.lineTo(0.5f * thickness, height);
                shape.roundCorner(0.5f * thickness, height, thickness, height,
                        depth, 0, cornerRadius);
                shape.lineTo(depth, 0);
                break;
            }
            // Starts at (thickness,height) and rounds only the bottom corners at (depth,0) and
            // (depth-thickness,0); the top is closed with straight lines.
            case CURVED_BOTTOM: {
                shape.roundCorner(thickness, height,  depth, 0,
                        depth - 0.5f * thickness, 0, cornerRadius);
                shape.lineTo(depth - 0.5f * thickness, 0);
                shape.roundCorner(depth - 0.5f * thickness, 0, depth - thickness, 0,
                        0, height, cornerRadius);
                shape.lineTo(0, height);
                shape.lineTo(thickness, height);
                break;
            }
        }

        // The profile is extruded by width using half the helper's curve segment count, then
        // rotated by -π/2 about Y.
        Geometry geometry = new ShapeGeometry(shape, width, helper.curveSegments / 2)
                .rotateY(-Mathf.HALF_PI);

        // Texture coordinates from the extrusion are dropped, so the returned mesh carries none.
        geometry.uvs.clear();

        // Center the geometry.
        Vector3 center = computeCenter();
        // The offset always comes from the sharp profile, so the rounded styles are shifted by the
        // same amount as the NORMAL one.
        geometry.translate(-center.x, -center.y, -center.z);

        return geometry
                .toIndexed()
                .mergeVertices(35f);
    }

    /**
     * Rebuilds the sharp profile with one curve segment and returns the centre of its vertices'
     * bounding box. Only thickness, width, height and depth affect the result, never the corner
     * style.
     */
    private Vector3 computeCenter() {
        float thickness = values.getFloat("thickness") * 32;

        Shape shape = new Shape();
        shape.moveTo(depth, 0);
        shape.lineTo(depth - thickness, 0);
        shape.lineTo(0, height - thickness);
        shape.lineTo(0, height);
        shape.lineTo(depth, 0);

        Geometry tmpGeometry = new ShapeGeometry(shape, width, 1)
                .rotateY(-Mathf.HALF_PI);

        Vector3 center = new Vector3();
        Box3.getCenter(tmpGeometry.vertices.array(), center);

        return center;
    }

    @Override
    public void reset() {
        super.reset();

        // Defaults are thickness 1 (32 units) and corner ordinal 0.
        values.put("thickness", 1f);
        values.put("corner", 0);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}

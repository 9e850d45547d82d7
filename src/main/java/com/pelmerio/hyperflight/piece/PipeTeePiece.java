/*
 * Builds a T-shaped pipe from a vertical cylinder and a horizontal one whose length spans from the
 * vertical axis to x = width / 2. For the view, both are hollowed by CSG. For collisions, they are
 * kept as two solid polyhedra inside one compound shape. The same offsets place three snapping
 * points at the open ends.
 */
package com.pelmerio.hyperflight.piece;

import android.util.Pair;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.CompoundShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class PipeTeePiece extends ScalablePiece implements UpdateColliderShapeListener {

    public PipeTeePiece(PieceHelper helper) {
        super(helper);
        this.minScale.set(1, 1, 0.5f);
    }

    @Override
    public Geometry getGeometry() {
        // With width 40 and depth 16, diameter is 8 and the half width is 20. The vertical pipe
        // axis then sits at x = -12, and the horizontal pipe is 32 long, the distance from that
        // axis to x = 20.
        short diameter = (short) (depth / 2);
        short width = (short) (this.width / 2);

        Geometry verticalPipe = new CylinderGeometry(diameter, diameter, height, helper.curveSegments);
        verticalPipe.alignTo(new Vector3(-width + diameter, 0, 0), Geometry.AlignMode.CENTER, null, null);
        Geometry horizontalPipe = new CylinderGeometry(diameter, diameter, this.width - diameter, helper.curveSegments);
        horizontalPipe.rotateZ((float) (Math.PI / 2)).alignTo(new Vector3(width, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);

        CSG csg1 = new CSG(horizontalPipe);
        CSG csg2 = new CSG(verticalPipe);
        // The vertical pipe is cut out of the horizontal one first, so the two do not overlap
        // where they meet.
        horizontalPipe = csg1.subtract(csg2).toGeometry();

        float innerRadius = 8f;
        while (innerRadius >= diameter) innerRadius *= 0.5f;

        // s scales a pipe's cross-section from its outer radius to the bore radius. Each inner
        // copy is also scaled by 2 along its own length.
        float s = innerRadius / diameter;

        Geometry verticalPipeInner = verticalPipe.clone().scale(s, 2, s);
        csg1 = new CSG(verticalPipe);
        csg2 = new CSG(verticalPipeInner);
        verticalPipe = csg1.subtract(csg2).toGeometry();

        // The horizontal inner copy is cloned from the horizontal pipe after the cut above.
        Geometry horizontalPipeInner = horizontalPipe.clone().scale(2, s, s);
        csg1 = new CSG(horizontalPipe);
        csg2 = new CSG(horizontalPipeInner);
        horizontalPipe = csg1.subtract(csg2).toGeometry();

        // Both hollow parts are merged into one geometry, which is returned without UVs.
        verticalPipe.merge(horizontalPipe);
        verticalPipe.uvs.clear();

        return verticalPipe;
    }

    @Override
    public boolean updateColliderShape(PieceView pieceView) {
        short diameter = (short) (pieceView.depth / 2);
        short width = (short) (pieceView.width / 2);

        // Collider cylinders use half the curve segments and are neither hollowed nor cut. Each
        // becomes its own polyhedron inside one compound shape.
        Geometry verticalPipe = new CylinderGeometry(diameter, diameter, pieceView.height, helper.curveSegments / 2);
        verticalPipe.alignTo(new Vector3(-width + diameter, 0, 0), Geometry.AlignMode.CENTER, null, null);
        Geometry horizontalPipe = new CylinderGeometry(diameter, diameter, pieceView.width - diameter, helper.curveSegments / 2);
        horizontalPipe.rotateZ((float) (Math.PI / 2)).alignTo(new Vector3(width, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);

        CompoundShape pipeShape = new CompoundShape();
        pipeShape.addShape(new PolyhedronShape(verticalPipe));
        pipeShape.addShape(new PolyhedronShape(horizontalPipe));

        pieceView.colliderShape.setGeometry(pipeShape.toGeometry());
        pieceView.colliderShape.setShapes(new Shape[]{pipeShape});

        return true;
    }

    @Override
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView pieceView, ArrayList<Class> compatiblePieces) {
        ArrayList<Pair<Vector3, Vector3>> snappingPoints = new ArrayList<>();

        short diameter = (short) (pieceView.depth / 2);
        short width = (short) (pieceView.width / 2);
        short height = (short) (pieceView.height / 2);

        // The top and bottom points lie on the vertical pipe's axis at plus and minus half the
        // height, and the third point is the horizontal end at half the width. Each is moved to
        // world space with a direction rotated from local +Y, -Y or +X.
        Vector3 top = new Vector3(-width + diameter, height, 0).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 bottom = new Vector3(-width + diameter, -height, 0).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 right = new Vector3(width, 0, 0).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);

        snappingPoints.add(new Pair<>(top, new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion)));
        snappingPoints.add(new Pair<>(bottom, new Vector3(0, -1, 0).applyQuaternion(pieceView.colliderMesh.quaternion)));
        snappingPoints.add(new Pair<>(right, new Vector3(1, 0, 0).applyQuaternion(pieceView.colliderMesh.quaternion)));

        // A null list skips reporting the pipe classes that may snap here.
        if (compatiblePieces != null) {
            compatiblePieces.add(PipePiece.class);
            compatiblePieces.add(PipeElbowPiece.class);
            compatiblePieces.add(PipeTeePiece.class);
        }

        return snappingPoints;
    }
}

/*
 * Resizable vehicle part whose size is a set of base dimensions times a per-axis factor array
 * stored under "scl" in the piece values. setDimension captures the base dimensions, and the
 * width, height and depth getters return their products with the factors, truncated to short.
 * onScaleChange turns an editor scale request into new factors and asks onValidateSize whether
 * they are allowed. It then rebuilds the view and repositions the collider so an anchor point on
 * its bounding box stays fixed. load copies the scaled size into the inherited dimension fields,
 * and restoreState puts the base size back, so subclasses that build geometry from width, height
 * and depth see whichever was applied last.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

/**
 * Vehicle part whose external dimensions are dynamic.
 */
public class ScalablePiece extends ConfigurablePiece {
    /**
     * Minimum scale that the part can be resized to.
     */
    public final Vector3 minScale = new Vector3(0.5f);
    /**
     * Maximum scale that the part can be resized to.
     */
    public final Vector3 maxScale = new Vector3(8);

    /**
     * Base dimensions as passed to setDimension; the scaled size is always derived from these,
     * never from the inherited fields.
     */
    protected short originWidth, originHeight, originDepth;
    /**
     * Scale increment exposed through getStep; subclasses may override it, as StripedBoxPiece does
     * with 1.0.
     */
    protected float step = 0.5f;
    /**
     * Indicates that the piece's geometry is mirrored on the X-axis.
     */
    protected boolean mirrorX = false;

    public ScalablePiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    /**
     * Applies a requested scale and keeps the piece placed sensibly; on return, scale holds the
     * size actually reached divided by 32, which can differ from the request because sizes are
     * rounded.
     */
    public void onScaleChange(PieceView view, Vector3 scale, Vector3 direction, boolean decrease) {
        VehicleCreatorActivity context = (VehicleCreatorActivity) helper.context;

        // Factors are the requested scale times 32 over the parent class's dimension, e.g. scale.x
        // 2 with a parent width of 32 gives a factor of 2.
        float[] scaleValue = values.getFloatArray("scl");
        scaleValue[0] = scale.x * 32.0f / super.getWidth();
        scaleValue[1] = scale.y * 32.0f / super.getHeight();
        scaleValue[2] = scale.z * 32.0f / super.getDepth();

        // The candidate size is checked before anything is stored, so a rejected request leaves
        // "scl" and the collider position untouched and only re-renders.
        if (onValidateSize((short) (originWidth * scaleValue[0]), (short) (originHeight * scaleValue[1]), (short) (originDepth * scaleValue[2]))) {
            values.put("scl", scaleValue);

            Vector3 position = view.colliderMesh.position.clone();
            Box3 boundingBox = view.computeBoundingBox(new Box3());
            Vector3 size = boundingBox.getSize().round();

            // Anchor is half the old size along each axis of the absolute direction, on the
            // positive side when growing and the negative side when shrinking, e.g. direction
            // (-1,0,0), size x 64, growing gives position plus (32,0,0).
            Vector3 anchor = direction.clone().abs().multiply(size).multiply(decrease ? -0.5f : 0.5f).add(position);

            // The view is rebuilt from the updated values before the new bounding box is measured,
            // so newSize reflects the new geometry.
            view.update(null, null, values);

            Vector3 newSize = view.computeBoundingBox(boundingBox).getSize().round();

            Vector3 newPosition = new Vector3();

            // Writes the reached size back into the caller's vector; 0.03125 is 1/32, undoing the
            // factor of 32 used above.
            scale.copy(newSize).multiply(0.03125f);
            // Computes the collider position that keeps the anchor fixed while scaling from the
            // old size (also divided by 32 in place) to the new one.
            Transform.scaleAround(position, anchor, size.multiply(0.03125f), scale, newPosition);
            view.colliderMesh.position.copy(newPosition);

            // On collision the anchored placement is dropped and the old position is snapped to
            // the grid for the new size instead, then collision is checked again with it.
            if (context.simpleCollisionDetector.detectCollision(view.colliderMesh, true)) {
                GridHelper.snapToGrid(position, PieceHelper.getGridSize(boundingBox), newSize);

                view.colliderMesh.position.copy(position);
                context.simpleCollisionDetector.detectCollision(view.colliderMesh);
            }
        }

        // Runs for both accepted and rejected sizes so the view mesh follows the collider.
        view.updateViewMeshTransform();
        context.render();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("scl", new float[]{1, 1, 1});
    }

    @Override
    public short getWidth() {
        // Truncates toward zero, e.g. a base width of 48 with factor 1.5 gives 72.
        return (short) (originWidth * values.getFloatArray("scl")[0]);
    }

    @Override
    public short getHeight() {
        return (short) (originHeight * values.getFloatArray("scl")[1]);
    }

    @Override
    public short getDepth() {
        return (short) (originDepth * values.getFloatArray("scl")[2]);
    }

    @Override
    public void setDimension(short width, short height, short depth) {
        super.setDimension(width, height, depth);
        // Only setDimension updates the base size; scaling never changes it.
        originWidth = width;
        originHeight = height;
        originDepth = depth;
    }

    @Override
    public void load(ContentValues values) {
        super.load(values);
        // After loading saved values the inherited fields hold the scaled size, which is what
        // getGeometry in subclasses reads.
        replaceDimension();
    }

    @Override
    public ConfigurablePiece restoreState() {
        super.restoreState();
        // Puts the unscaled base size back into the inherited fields after the parent restores its
        // state.
        restoreDimension();
        return this;
    }

    private void replaceDimension() {
        width = getWidth();
        height = getHeight();
        depth = getDepth();
    }

    private void restoreDimension() {
        width = originWidth;
        height = originHeight;
        depth = originDepth;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public float getStep() {
        return step;
    }

    /**
     * Hook called by onScaleChange with the scaled candidate size; returning false rejects the
     * resize. The default accepts every size.
     */
    protected boolean onValidateSize(short width, short height, short depth) {
        return true;
    }
}

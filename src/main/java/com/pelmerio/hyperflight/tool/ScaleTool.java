/*
 * Scales a single scalable piece along one local axis per button press. Each button shows the
 * piece's current size along its axis and a plus or minus mark. Tapping the selected piece toggles
 * invert, which flips every mark and makes the buttons shrink the piece instead of growing it;
 * switching tools clears invert. Sizes are in grid units of 32 and are clamped to the piece's
 * limits.
 */
package com.pelmerio.hyperflight.tool;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.ScalablePiece;

import java.util.Locale;

public class ScaleTool extends TransformControlsTool {

    /**
     * Read by update to choose plus or minus marks and by onButtonClick to negate the step.
     */
    private boolean invert = false;

    public ScaleTool(VehicleCreatorActivity activity) {
        super(
                activity,
                new Button[]{
                        new Button(Side.FORWARD, new GLCanvas(256, 256)),
                        new Button(Side.BACK, new GLCanvas(256, 256)),
                        new Button(Side.LEFT, new GLCanvas(256, 256)),
                        new Button(Side.RIGHT, new GLCanvas(256, 256)),
                        new Button(Side.UP, new GLCanvas(256, 256)),
                        new Button(Side.DOWN, new GLCanvas(256, 256)),
                }
        );

        for (Button button : buttons) {
            button.canvas.setColor(0xFFFFFF);
            button.canvas.setTextSize(64.0f);
            button.canvas.setFont(FontUtils.getFont(activity, "Prototype"));
        }
    }

    @Override
    public void update() {
        super.update();

        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        // Size in grid units, width, height and depth divided by 32, so a width of 96 gives 3.0.
        Vector3 dimensions = new Vector3(pieceView.width, pieceView.height, pieceView.depth)
                .multiply(0.03125f);
        Vector3 v = new Vector3();

        for (Button button : buttons) {
            button.canvas.clear(0xFFFFFF);
            // The button's facing is converted into the piece's local space and rounded to an
            // axis, so it tells which dimension the button controls once the piece is rotated.
            Transform.worldDirectionToLocal(object.quaternion, button.mesh.getWorldDirection(), v).round();

            boolean direction = v.isAlmostEquals(Vector3.up) || v.isAlmostEquals(Vector3.forward) || v.isAlmostEquals(Vector3.right);
            boolean equalsToUpOrDown = v.isAlmostEquals(Vector3.up) || v.isAlmostEquals(Vector3.down);
            // True gives a plus mark: a button facing a positive local axis shows plus unless
            // invert is on. The value is stored in the tag for onButtonClick.
            boolean showArrow = direction != invert;
            button.tag = showArrow;
            button.canvas.setColor(equalsToUpOrDown ? 0xEDCF53 : 0x67B8D1);
            button.canvas.drawPolygon(128, 0, 256, 128, 256, 256, 0, 256, 0, 128, 128, 0);
            button.canvas.setColor(equalsToUpOrDown ? 0xB7A03E : 0x3B7E93);
            button.canvas.drawRect(16, 144, 224, 96);
            button.canvas.drawRect(96, 72, 64, 16);

            if (showArrow) {
                // A vertical bar across the horizontal one turns the minus into a plus.
                button.canvas.drawRect(120, 48, 16, 64);
            }

            button.canvas.setColor(0xFFFFFF);
            button.canvas.setTextSize(64.0f);
            // Taking the absolute value of the axis picks out one dimension, so local (0, 0, -1)
            // against (3, 1, 2) gives 2.0.
            String text = String.format(Locale.ENGLISH, "%.1f", v.abs().dot(dimensions));
            button.canvas.drawText(text, 128, 192, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Cleared before the base class runs, so a new tool session starts with plus marks on
        // positive axes.
        invert = false;
        super.onChange(oldTool, newTool);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (isActiveObject(hit.object)) {
            invert = !invert;
            update();
        }

        super.onActionSelection(hit);
    }

    @Override
    protected void onButtonClick(Button button) {
        Object3D object = activeObjects.get(0);
        Vector3 worldDirection = button.mesh.getWorldDirection().round();
        Vector3 v = new Vector3();

        Transform.worldDirectionToLocal(object.quaternion, worldDirection, v).round();

        PieceView pieceView = (PieceView) object.getTag();
        ScalablePiece piece = (ScalablePiece) pieceView.piece;

        if (invert) {
            // Invert turns growth into shrinking along that axis.
            v.negate();
        }

        // Cylinders scale x and z together
        if (piece.getColliderType() == Piece.ColliderType.CYLINDER) {
            // Local right (1, 0, 0) becomes (1, 0, 1). An up or down button has a z of 0, so x and
            // z both become 0 and only the height changes.
            if (v.isAlmostEquals(Vector3.left) || v.isAlmostEquals(Vector3.right)) {
                v.z = v.x;
            } else {
                v.x = v.z;
            }
        }

        Vector3 scale = new Vector3(pieceView.width, pieceView.height, pieceView.depth)
                .multiply(0.03125f);

        // A 64x32x32 piece is (2, 1, 1); a right press with a step of 1 gives (3, 1, 1), or (1, 1,
        // 1) with invert, and the result is then clamped to the piece's limits.
        scale.add(v.multiply(piece.getStep())).clamp(piece.minScale, piece.maxScale);

        boolean direction = worldDirection.isAlmostEquals(Vector3.up) || worldDirection.isAlmostEquals(Vector3.forward) || worldDirection.isAlmostEquals(Vector3.right);
        // The last argument tells whether a positive world facing agrees with the button's plus
        // flag.
        piece.onScaleChange(pieceView, scale, worldDirection, direction == (boolean) button.tag);

        activity.historyManager.save();
    }
}

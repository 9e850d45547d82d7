/*
 * Builds and drives an on-screen gizmo for resizing and moving a flat rectangle. addToScene
 * creates one container holding eight handle sprites, two dashed outline lines, six button sprites
 * each with a connector line, and two size readout sprites; every sprite also goes into a list
 * that raycasts are tested against. update lays these out from size, camera distance and button
 * size, and turns the container to match the camera's rotation. onTouchEvent drags handles to
 * change size and taps buttons to move the container or report the tap to a listener. Nothing is
 * built, laid out or touched until addToScene has run, and most changes only set needsUpdate and
 * wait for the next update call.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;
import java.util.Locale;

public class Transform2DControls {
    public static final byte BUTTON_CONFIRM = 1;
    public static final byte BUTTON_CANCEL = 2;
    public static final byte BUTTON_TRANSLATE_UP = 3;
    public static final byte BUTTON_TRANSLATE_RIGHT = 4;
    public static final byte BUTTON_TRANSLATE_DOWN = 5;
    public static final byte BUTTON_TRANSLATE_LEFT = 6;
    /**
     * Each entry is an x/y sign pair that update multiplies by the half width and half height to
     * place a handle; array order fixes which handle each button in addToScene is attached to.
     */
    private final byte[][] handles = new byte[][]{
            //Top-Left, TopCenter, Top-Right
            new byte[]{-1, 1}, new byte[]{0, 1}, new byte[]{1, 1},
            //Center-Left, Center-Right
            new byte[]{-1, 0}, new byte[]{1, 0},
            //Bottom-Left, Bottom-Center, Bottom-Right
            new byte[]{-1, -1}, new byte[]{0, -1}, new byte[]{1, -1}
    };
    /**
     * Current rectangle width and height in the container's local units; drags write it, and
     * update reads it for layout, outline scale and readout text.
     */
    public final Vector2 size = new Vector2();
    /**
     * Lower and upper bounds that each dragged width and height is clamped to.
     */
    public final Vector2 minSize = new Vector2();
    public final Vector2 maxSize = new Vector2();
    /**
     * Direction that a quaternion is built to look along when a translate button is tapped, so the
     * unit step is turned to match it.
     */
    public final Vector3 direction = new Vector3();
    private final Camera camera;
    private final Raycaster raycaster = new Raycaster();
    private final ArrayList<Object3D> objects = new ArrayList<>();
    private final Object3D container = new Object3D();
    private final Vector3 startPoint = new Vector3();
    private final Vector3 intersectionPoint = new Vector3();
    /**
     * Drag plane, set on ACTION_DOWN to face along the camera's view direction through the point
     * where the handle was hit.
     */
    private final Plane plane = new Plane();
    /**
     * Reused for two things: on ACTION_DOWN it holds the gap between the ray's plane hit and the
     * handle hit point, which moves subtract so the grab stays where it started; a translate tap
     * overwrites it with the step vector.
     */
    private final Vector3 offset = new Vector3();
    /**
     * Size captured when a drag starts; each move computes the new size from this, not from the
     * size changed by earlier moves.
     */
    private final Vector2 startSize = new Vector2();
    private float handleSize = 1;
    private float buttonSize = 4;
    private Object3D selectedHandle;
    private boolean initialized = false;
    private int color = 0;
    private boolean needsUpdate = false;
    private boolean snapToGrid = false;
    private float gridSize = 1;
    private float sizeViewMultiplier = 1;
    private OnButtonClickListener onButtonClickListener;

    public Transform2DControls(Camera camera) {
        this.camera = camera;
    }

    /**
     * After the first call this only re-attaches the container if it has no parent and shows it
     * again, so the sprites, textures and lines are built once.
     */
    public void addToScene(Context context, Scene scene) {
        if (initialized) {
            if (container.getParent() == null) {
                scene.addChild(container);
            }
            container.setVisible(true);
            return;
        }
        // All handles share this one material, so its colour is the value set before the first
        // call.
        Texture texture = new Texture(context, R.drawable.transform_controls_handle);
        texture.setFilter(Filter.NEAREST);
        SpriteMaterial material = new SpriteMaterial(texture);
        material.setTextureCombine(Material.TextureCombine.ADD);
        material.setDepthTest(false);
        material.setTransparent(true);
        material.setColor(this.color);
        for (byte[] handle : this.handles) {
            Sprite sprite = new Sprite(material);
            sprite.setName("Handle_" + handle[0] + "_" + handle[1]);
            sprite.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
            sprite.setRenderOrder(2);
            sprite.setFixedSize(true);
            sprite.setWidth(this.handleSize);
            sprite.setHeight(this.handleSize);
            sprite.setTag(handle);
            this.container.addChild(sprite);
            this.objects.add(sprite);
        }
        // Four unit-square corners; update scales this line by size, so with size 6 by 2 the
        // points span x from -3 to 3 and y from -1 to 1.
        Geometry geometryX = new Geometry();
        geometryX.setVertices(
                -0.5f, 0.5f, 0,
                0.5f, 0.5f, 0,
                -0.5f, -0.5f, 0,
                0.5f, -0.5f, 0
        );
        LineMaterial lineMaterialX = new LineMaterial(this.color, 4);
        lineMaterialX.setTransparent(true);
        lineMaterialX.setDepthTest(false);
        lineMaterialX.setDashedLine(true);
        Line lineX = new Line(geometryX, lineMaterialX);
        lineX.setName("LineX");
        lineX.setRenderOrder(1);
        this.container.addChild(lineX);
        Geometry geometryY = new Geometry();
        geometryY.setVertices(
                -0.5f, 0.5f, 0,
                -0.5f, -0.5f, 0,
                0.5f, 0.5f, 0,
                0.5f, -0.5f, 0
        );
        LineMaterial lineMaterialY = new LineMaterial(this.color, 4);
        lineMaterialY.setTransparent(true);
        lineMaterialY.setDepthTest(false);
        lineMaterialY.setDashedLine(true);
        Line lineY = new Line(geometryY, lineMaterialY);
        lineY.setName("LineY");
        lineY.setRenderOrder(1);
        this.container.addChild(lineY);
        // Each button is tied to a handle sign pair: up to top-centre, right to centre-right, down
        // to bottom-centre, left to centre-left, cancel to bottom-left and confirm to
        // bottom-right. The angle turns the shared arrow texture.
        createButton(context, BUTTON_TRANSLATE_UP, R.drawable.transform_controls_button_3, this.handles[1], 90);
        createButton(context, BUTTON_TRANSLATE_RIGHT, R.drawable.transform_controls_button_3, this.handles[4], 0);
        createButton(context, BUTTON_TRANSLATE_DOWN, R.drawable.transform_controls_button_3, this.handles[6], -90);
        createButton(context, BUTTON_TRANSLATE_LEFT, R.drawable.transform_controls_button_3, this.handles[3], 180);
        createButton(context, BUTTON_CANCEL, R.drawable.transform_controls_button_2, this.handles[5], 0);
        createButton(context, BUTTON_CONFIRM, R.drawable.transform_controls_button_1, this.handles[7], 0);
        // Index 0 shows the height and sits above the rectangle; index 1 shows the width and sits
        // to its right.
        createSizeView(0);
        createSizeView(1);
        scene.addChild(this.container);
        this.initialized = true;
        // Lays things out only if needsUpdate is already set, for example by setHandleSize;
        // otherwise the first layout waits for a later update call with the flag set or forced.
        update();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void removeFromScene() {
        if (!this.initialized) return;
        this.container.setVisible(false);
        this.container.remove();
    }

    /**
     * The canvas is kept in the sprite's tag so update can redraw the number each time; the sprite
     * starts hidden and is shown only while a handle is dragged.
     */
    private void createSizeView(int index) {
        GLCanvas canvas = new GLCanvas(128, 128);
        canvas.clear(Color.TRANSPARENT);
        SpriteMaterial material = new SpriteMaterial(canvas.getRenderTarget());
        material.setDepthTest(false);
        Sprite sprite = new Sprite(material);
        sprite.setName("SizeView-" + index);
        sprite.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        sprite.setFixedSize(true);
        sprite.setRenderOrder(3);
        sprite.setWidth(this.buttonSize * 1.5f);
        sprite.setHeight(this.buttonSize * 1.5f);
        sprite.setTag(canvas);
        sprite.setVisible(false);
        this.container.addChild(sprite);
        this.objects.add(sprite);
    }

    /**
     * Must run after the handles exist, because update finds the connector's far end by the handle
     * name built from the same sign pair. The button's type is kept in its name, and update and
     * onTouchEvent read it back from the text after the dash.
     */
    public void createButton(Context context, byte buttonType, int resId, byte[] handle, int angle) {
        Texture texture = new Texture(context, resId);
        texture.setFilter(Filter.NEAREST);
        SpriteMaterial material = new SpriteMaterial(texture);
        material.setTextureCombine(Material.TextureCombine.ADD);
        material.setDepthTest(false);
        material.setColor(this.color);
        material.setRotation(Mathf.toRadians(angle));
        Sprite sprite = new Sprite(material);
        sprite.setName("Button-" + buttonType);
        sprite.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        sprite.setFixedSize(true);
        sprite.setRenderOrder(3);
        sprite.setWidth(this.buttonSize);
        sprite.setHeight(this.buttonSize);
        sprite.setTag(handle);
        this.container.addChild(sprite);
        this.objects.add(sprite);
        LineMaterial lineMaterial = new LineMaterial(this.color, 4);
        lineMaterial.setDepthTest(false);
        lineMaterial.setTransparent(true);
        // Left empty here; update sets its two end points each time from the button position and
        // its handle position.
        Geometry geometry = new Geometry();
        geometry.vertices.setDynamic(true);
        Line line = new Line(geometry, lineMaterial);
        line.setName("Line-" + buttonType);
        line.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        this.container.addChild(line);
    }

    public void update() {
        update(false);
    }

    /**
     * Skips work unless forced or flagged, so callers can invoke it every frame and pay only after
     * a change.
     */
    public void update(boolean forceUpdate) {
        if (!this.initialized || (!forceUpdate && !this.needsUpdate)) return;
        // Spacing grows with camera distance so fixed-size sprites keep apart on screen; for
        // example, distance 20 with buttonSize 4 gives 5.
        float buttonOffset = this.camera.position.distanceTo(container.position) / this.buttonSize;
        // Handles never sit closer to the centre than buttonOffset; with size.x 6 and offset 5,
        // halfWidth is max(3, 5) = 5, so small rectangles still have handles that can be told
        // apart.
        float halfWidth = Math.max(this.size.x * 0.5f, buttonOffset);
        float halfHeight = Math.max(this.size.y * 0.5f, buttonOffset);
        // Handles are placed in a first pass so the button connectors below read their final
        // positions.
        for (Object3D object : this.objects) {
            if (object.getName().startsWith("Handle")) {
                Sprite handleSprite = (Sprite) object;
                handleSprite.setWidth(this.handleSize);
                handleSprite.setHeight(this.handleSize);
                byte[] handleTag = (byte[]) object.getTag();
                handleSprite.position.set(handleTag[0] * halfWidth, handleTag[1] * halfHeight, 0);
            }
        }
        for (Object3D object : this.objects) {
            // Hidden buttons and size views are neither moved nor redrawn, so while a drag is
            // running only the readouts follow the size.
            if (!object.isVisible()) continue;
            String name = object.getName();
            if (name.startsWith("Button")) {
                Sprite buttonSprite = (Sprite) object;
                byte[] handleTag = (byte[]) object.getTag();
                buttonSprite.setWidth(this.buttonSize);
                buttonSprite.setHeight(this.buttonSize);
                String index = name.split("\\-")[1];
                Line line = (Line) this.container.getChildByName("Line-" + index);
                Object3D handle = this.container.getChildByName("Handle_" + handleTag[0] + "_" + handleTag[1]);
                // One buttonOffset beyond the handle along the handle's sign pair; with halfWidth
                // 5 and offset 5, the right button sits at x 10.
                buttonSprite.position.set((halfWidth + buttonOffset) * handleTag[0], (halfHeight + buttonOffset) * handleTag[1], 0);
                line.set(buttonSprite.position, handle.position);
            } else if (name.startsWith("SizeView")) {
                byte index = Byte.parseByte(name.split("\\-")[1]);
                Sprite sprite = (Sprite) object;
                sprite.setWidth(this.buttonSize * 1.5f);
                sprite.setHeight(this.buttonSize * 1.5f);
                // Width readout (index 1) is set beside the right edge and height readout (index
                // 0) above the top edge, both on the centre line of the other axis.
                sprite.position.set(index == 1 ? halfWidth + buttonOffset : 0, index == 0 ? halfHeight + buttonOffset : 0, 0);
                GLCanvas canvas = (GLCanvas) sprite.getTag();
                canvas.clear(Color.TRANSPARENT);
                canvas.setColor(this.color);
                canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 16);
                canvas.setColor(0xFFFFFF);
                // Locale.ENGLISH keeps a dot as decimal separator; with size.x 2.345 and
                // multiplier 1 the text is 2.3.
                canvas.drawText(String.format(Locale.ENGLISH, "%.1f", this.size.getValueAt(index) * sizeViewMultiplier), 16);
            }
        }
        Object3D lineX = this.container.getChildByName("LineX");
        lineX.scale.set(this.size.x, this.size.y, 1);
        LineMaterial lineMaterialX = (LineMaterial) lineX.getMaterial();
        // Works out to lineWidth / size.x, so with width 4 and size 8 each dash and gap is 0.5 of
        // the unit line; a zero size gives an infinite value in float arithmetic.
        float dashSizeX = 1 / (this.size.x / lineMaterialX.getLineWidth());
        lineMaterialX.setDashSize(dashSizeX);
        lineMaterialX.setGapSize(dashSizeX);
        Object3D lineY = this.container.getChildByName("LineY");
        lineY.scale.set(this.size.x, this.size.y, 1);
        LineMaterial lineMaterialY = (LineMaterial) lineY.getMaterial();
        float dashSizeY = 1 / (this.size.y / lineMaterialY.getLineWidth());
        lineMaterialY.setDashSize(dashSizeY);
        lineMaterialY.setGapSize(dashSizeY);
        // Copying the camera's rotation keeps the gizmo flat to the screen, which the
        // camera-facing drag plane also relies on.
        this.container.quaternion.copy(this.camera.quaternion);
        this.needsUpdate = false;
    }

    /**
     * Returns false when the event was used by the gizmo and true when it was not, so the caller
     * can pass true results on to other handlers.
     */
    public boolean onTouchEvent(MotionEvent e) {
        if (!this.initialized || !this.container.isVisible()) return true;

        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing after a drag ends it and restores buttons instead of treating the
                // release as a tap.
                if (this.selectedHandle != null) {
                    hideSizeView();
                    this.selectedHandle = null;
                    return false;
                }
                // Buttons act on release, not on press; ACTION_DOWN on a button only consumes the
                // event.
                this.raycaster.setFromMotionEventAndCamera(e, this.camera);
                RaycastHit buttonHit = this.raycaster.intersectObjects(this.objects);
                if (buttonHit.hasHit) {
                    String objectName = ((Object3D) buttonHit.object).getName();
                    if (objectName.startsWith("Button")) {
                        byte buttonType = Byte.parseByte(objectName.split("\\-")[1]);
                        boolean translate = true;
                        switch (buttonType) {
                            case BUTTON_TRANSLATE_UP:
                                this.offset.set(0, 1, 0);
                                break;
                            case BUTTON_TRANSLATE_RIGHT:
                                this.offset.set(1, 0, 0);
                                break;
                            case BUTTON_TRANSLATE_DOWN:
                                this.offset.set(0, -1, 0);
                                break;
                            case BUTTON_TRANSLATE_LEFT:
                                this.offset.set(-1, 0, 0);
                                break;
                            default:
                                translate = false;
                                break;
                        }
                        if (translate) {
                            // Turns the screen-style unit step to face the configured direction,
                            // then moves half a grid cell; with gridSize 2 a tap moves the
                            // container one unit.
                            Quaternion rotation = new Quaternion().lookAt(this.direction);
                            this.offset.applyQuaternion(rotation);
                            this.container.position.add(this.offset.multiply(this.gridSize * 0.5f));
                        }
                        // Every tapped button is reported, including confirm and cancel, which do
                        // not move anything.
                        if (this.onButtonClickListener != null) {
                            this.onButtonClickListener.onButtonClick(buttonType);
                        }
                    }
                    // Any sprite hit on release is consumed and flags a layout, even if it is not
                    // a button.
                    this.needsUpdate = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.selectedHandle != null) {
                    this.raycaster.setFromMotionEventAndCamera(e, this.camera);
                    if (Ray.intersectPlane(this.raycaster.origin, this.raycaster.direction, this.plane, this.intersectionPoint) != null) {
                        // Subtracting the grab offset, then converting to container space, gives
                        // the pointer position relative to the rectangle centre on its own axes.
                        Transform.worldPointToLocal(this.container.position, this.container.quaternion, this.intersectionPoint.sub(this.offset), this.intersectionPoint);
                        // Simplifies to 2 * x / startSize.x, so the new width below is twice the
                        // pointer's distance from the centre: x 3 gives width 6, resizing around
                        // the centre; a zero start size gives non-finite values.
                        float pickX = ((this.intersectionPoint.x / this.startSize.x) + 0.5f) * 2 - 1;
                        float pickY = ((this.intersectionPoint.y / this.startSize.y) + 0.5f) * 2 - 1;
                        byte[] handle = (byte[]) this.selectedHandle.getTag();
                        float width = Math.abs(this.startSize.x * pickX);
                        float height = Math.abs(this.startSize.y * pickY);
                        // Corner handles keep the start aspect ratio by using the smaller ratio
                        // for both axes: start 4 by 2 dragged to 6 by 2 gives ratios 1.5 and 1, so
                        // the size stays 4 by 2.
                        if (handle[0] != 0 && handle[1] != 0) {
                            float deltaX = width / this.startSize.x;
                            float deltaY = height / this.startSize.y;
                            width = this.startSize.x * Math.min(deltaX, deltaY);
                            height = this.startSize.y * Math.min(deltaX, deltaY);
                        }
                        // Snapping runs before clamping, so the bounds win over grid alignment.
                        if (this.snapToGrid && this.gridSize > 0) {
                            width = Mathf.roundTo(width, this.gridSize);
                            height = Mathf.roundTo(height, this.gridSize);
                        }
                        width = Mathf.clamp(width, this.minSize.x, this.maxSize.x);
                        height = Mathf.clamp(height, this.minSize.y, this.maxSize.y);
                        // Edge handles have a zero sign on one axis and change only the other
                        // dimension.
                        if (handle[0] != 0) this.size.x = width;
                        if (handle[1] != 0) this.size.y = height;
                        this.needsUpdate = true;
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                this.raycaster.setFromMotionEventAndCamera(e, this.camera);
                RaycastHit handleHit = this.raycaster.intersectObjects(this.objects);
                if (handleHit.hasHit) {
                    // A hit on anything but a handle is consumed without starting a drag, so the
                    // tap can be handled on release.
                    if (!((Object3D) handleHit.object).getName().startsWith("Handle")) {
                        return false;
                    }
                    showSizeView();
                    this.selectedHandle = (Object3D) handleHit.object;
                    this.startSize.copy(this.size);
                    // The plane faces along the camera's view direction and passes through the hit
                    // point, so later move rays meet it at the same depth as the handle.
                    this.plane.setFromNormalAndCoplanarPoint(this.camera.getWorldDirection(this.plane.normal), handleHit.point);
                    if (Ray.intersectPlane(this.raycaster.origin, this.raycaster.direction, this.plane, this.intersectionPoint) != null) {
                        this.offset.copy(this.intersectionPoint).sub(handleHit.point);
                    }
                    Transform.worldPointToLocal(this.container.position, this.container.quaternion, handleHit.point, this.startPoint);
                    this.needsUpdate = true;
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Buttons and their connectors are hidden during a drag so only the handles and size readouts
     * show.
     */
    private void showSizeView() {
        for (Object3D object : this.objects) {
            String name = object.getName();
            if (name.startsWith("Button")) {
                object.setVisible(false);
                Line line = (Line) this.container.getChildByName("Line-" + name.split("\\-")[1]);
                line.setVisible(false);
            } else if (name.startsWith("SizeView")) {
                object.setVisible(true);
            }
        }
        this.needsUpdate = true;
    }

    /**
     * Undoes showSizeView when a drag ends; the flag makes the next update reposition the buttons
     * that were skipped while hidden.
     */
    private void hideSizeView() {
        for (Object3D object : this.objects) {
            String name = object.getName();
            if (name.startsWith("Button")) {
                object.setVisible(true);
                Line line = (Line) this.container.getChildByName("Line-" + name.split("\\-")[1]);
                line.setVisible(true);
            } else if (name.startsWith("SizeView")) {
                object.setVisible(false);
            }
        }
        this.needsUpdate = true;
    }

    /**
     * Ignored before addToScene; the container moves immediately and the flag lets update refresh
     * the layout.
     */
    public void setPosition(Vector3 vector) {
        if (!this.initialized) return;
        this.container.position.copy(vector);
        this.needsUpdate = true;
    }

    /**
     * Returns the container's own position vector, not a copy, so changing it moves the gizmo;
     * null before addToScene.
     */
    public Vector3 getPosition() {
        if (!this.initialized) return null;
        return this.container.position;
    }

    public void setHandleSize(float handleSize) {
        this.handleSize = handleSize;
        this.needsUpdate = true;
    }

    public void setButtonSize(float buttonSize) {
        this.buttonSize = buttonSize;
        this.needsUpdate = true;
    }

    /**
     * Only stores the value: materials read it when addToScene and createButton run, so after that
     * only the size readouts, which update draws, use a new colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    /**
     * Also sets the translate step, which is half of this value per tap.
     */
    public void setGridSize(float gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * Scales only the shown numbers, not size; it sets no flag, so the text changes at the next
     * update that runs.
     */
    public void setSizeViewMultiplier(float sizeViewMultiplier) {
        this.sizeViewMultiplier = sizeViewMultiplier;
    }

    /**
     * Receives the type constant parsed from the tapped button's name, one of the BUTTON values
     * above.
     */
    public interface OnButtonClickListener {
        void onButtonClick(byte buttonType);
    }
}

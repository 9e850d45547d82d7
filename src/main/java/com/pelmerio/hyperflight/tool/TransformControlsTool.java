package com.pelmerio.hyperflight.tool;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines an abstract class to interact with object transform controls.
 */
@SuppressWarnings("ConstantConditions")
public abstract class TransformControlsTool extends Tool {
    private final float CONTROL_ARROW_OPACITY = 0.75F;

    private final ArrayList<Object3D> objects = new ArrayList<>();

    /**
     * The transform control buttons.
     */
    protected final Button[] buttons;

    /**
     * Whether the transform controls are visible.
     */
    protected boolean visible = false;

    /**
     * The current active objects.
     */
    protected List<Object3D> activeObjects;

    /**
     * The transform controls container.
     */
    protected Object3D container;

    /**
     * Constructor.
     *
     * @param activity The activity.
     * @param buttons  The transform buttons.
     */
    public TransformControlsTool(VehicleCreatorActivity activity, Button[] buttons) {
        super(activity);
        this.buttons = buttons;
    }

    /**
     * Updates the objects of the tool.
     */
    public void update() {
        // The container, button meshes and rings are built only on the first update. Later calls
        // only reset the button opacity, reposition the container and show it again.
        if (container == null) {
            container = new Object3D() {
                private final Vector3 eye = new Vector3();
                private final Quaternion q = new Quaternion();

                @Override
                public void updateMatrix() {
                    Camera camera = activity.getActiveCamera();

                    // Unit vector from the container towards the camera. The rings below are
                    // turned by this vector every time the matrix is rebuilt.
                    eye.copy(camera.position).sub(position).normalize();

                    for (Object3D object : children) {
                        switch (object.getName()) {
                            case "LINE_Z":
                                // Angle of the camera direction in the XY plane. For example, a
                                // camera straight along +Y gives π/2.
                                q.setFromAxisAngle(Vector3.forward, (float) Math.atan2(eye.y, eye.x));
                                object.quaternion.copy(q);
                                break;

                            case "LINE_Y":
                                // Angle of the camera direction about the vertical axis, measured
                                // from +Z. A camera along +X gives π/2.
                                q.setFromAxisAngle(Vector3.up, (float) Math.atan2(eye.x, eye.z));
                                object.quaternion.copy(q);
                                break;

                            case "LINE_ZY":
                                object.lookAt(eye);
                                break;
                        }
                    }

                    // Scales with camera distance so the controls keep a steady size on screen. At
                    // distance 6 the scale is 0.0125; at distance 12 it is 0.025.
                    scale.set(position.distanceTo(camera.position) / 6F * 0.0125F);
                    // Called last so the ring rotations and the scale set above go into the
                    // matrix.
                    super.updateMatrix();
                }
            };

            container.setVisible(false);

            // Creates the buttons and their lines.

            PlaneGeometry geometry = new PlaneGeometry(1F, 1F);
            geometry.rotateY((float) Math.PI).rotateX((float) Math.PI / 2);

            // Caches textures by drawable id so buttons that share an image share one Texture.
            SparseArray<Texture> textures = new SparseArray<>();

            for (Button button : buttons) {
                Texture buttonTexture = null;

                if (button.canvas != null) buttonTexture = button.canvas.getRenderTarget();

                // If a button had both a canvas and an image, the image would win. Each
                // constructor sets only one of them. With neither, the material gets a null
                // texture.
                if (button.image > 0) {
                    if (textures.indexOfKey(button.image) < 0) {
                        buttonTexture = new Texture(activity, button.image);
                        buttonTexture.setFilter(Filter.LINEAR);

                        textures.put(button.image, buttonTexture);
                    } else buttonTexture = textures.get(button.image);
                }

                MeshMaterial buttonMaterial = new MeshMaterial(buttonTexture);
                buttonMaterial.setTransparent(true);
                buttonMaterial.setFaceCulling(Material.FaceCulling.NONE);
                buttonMaterial.setDepthTest(false);

                Mesh buttonMesh = new Mesh(geometry, buttonMaterial);
                buttonMesh.layers.unset(24);
                button.mesh = buttonMesh;
                // The Button tag is how onActionDown maps a hit mesh back to its button.
                buttonMesh.setTag(button);

                // objects holds only the button meshes, so raycasts in onActionDown never hit the
                // rings.
                objects.add(buttonMesh);
                container.addChild(buttonMesh);

                final Vector3 direction = button.side.getDirection();
                button.mesh.scale.set(64F);
                // Places the button 80 units out along its side. A direction of (0,1,0) gives
                // (0,80,0) in container units.
                button.mesh.position.set(80F).multiply(direction);
                // Faces a point farther along the same direction, so the button faces outward from
                // the centre.
                buttonMesh.lookAt(direction.multiply(128F));

                if (button.side == Side.UP) buttonMesh.rotateOnWorldAxis(Vector3.up, (float) Math.PI);

                // Depth testing is off, so render order alone decides overlap. Buttons get the
                // side order plus one; the rings use 1.
                buttonMesh.setRenderOrder(button.side.getOrder() + 1);
            }

            createCircleLine("LINE_Z", 0xEDCF53, 64F, 16F);
            createCircleLine("LINE_Y", 0x3B7E93, 64F, 16F);
            createCircleLine("LINE_ZY", 0x67B8D1, 64F, 16F);
        }

        // Restores the resting opacity. onActionDown raises the pressed button to 1 only after
        // calling update.
        for (Button button : buttons) {
            button.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
        }

        // The container is recentred on the mean position of the active objects on every update.
        // activeObjects must be non-null and non-empty: for an empty list, midpoint() returns NaN.
        container.position.copy(midpoint());

        // Adds the transform controls container to the scene.
        if (container.getParent() == null) activity.getScene().addChild(container);

        container.setVisible(true);
        visible = true;
    }

    /**
     * Creates a circle line.
     *
     * @param type      The object name, used to identify the type of transform.
     * @param color     The circle color.
     * @param radius    The circle radius.
     * @param thickness The circle thickness.
     */
    private void createCircleLine(String type, int color, float radius, float thickness) {
        ArrayList<Vector3> vertices = null;

        LineMaterial material = new LineMaterial(color, 4F);
        material.setOpacity(CONTROL_ARROW_OPACITY);
        material.setDepthTest(false);

        // A name other than the three listed leaves vertices null.
        switch (type) {
            case "LINE_Z":
                vertices = CircleGeometry.generateVertices(1F, Vector3.forward, 0.5F);
                break;

            case "LINE_Y":
                vertices = CircleGeometry.generateVertices(1F, Vector3.up, 0.5F);
                break;

            case "LINE_ZY":
                vertices = CircleGeometry.generateVertices(1F, Vector3.forward, 1F);
                break;
        }

        Line line = new Line(vertices, material);
        line.setLineStrip(true);
        line.setRenderOrder(1);
        line.setName(type);

        // With radius 64 and thickness 16 the ring scale is 64 + 24 = 88.
        line.scale.set(radius + thickness * 1.5F);

        container.addChild(line);
    }

    /**
     * Hides the transform controls.
     */
    protected void hide() {
        // Does nothing when already hidden, so repeated calls cause no extra render.
        if (!visible) return;

        container.setVisible(false);
        container.remove();
        visible = false;

        activity.render();
    }

    /**
     * Returns whether the object specified is an active object.
     *
     * @param object The object.
     * @return Returns true if the object is in the active objects list.
     */
    public boolean isActiveObject(Object3D object) {
        if (activeObjects != null) {
            for (Object3D activeObject : activeObjects) {
                // Compares by identity, not equals().
                if (activeObject == object) return true;
            }
        }

        return false;
    }

    /**
     * Sets the object that must be transformed.
     *
     * @param object The object.
     */
    public void setActiveObject(Object3D object) {
        // Replaces any earlier selection with an immutable one-element list. Only pieces are
        // highlighted.
        activeObjects = Collections.singletonList(object);
        if (PieceHelper.isPiece(object)) {
            //  Highlights the active object.
            PieceView objectView = (PieceView) object.getTag();
            activity.setObjectHighlight(objectView.viewMesh);
        }

        // hide() then update() detaches the container and re-adds it at the new midpoint.
        hide();
        update();
        activity.render();
    }

    /**
     * Sets the objects that must be transformed.
     *
     * @param objects The objects.
     */
    public void setActiveObjects(ArrayList<Object3D> objects) {
        // Keeps the caller's list itself, so later changes to it move the midpoint. Every object
        // is cast to PieceView, so all must be pieces.
        activeObjects = objects;

        for (Object3D object : objects) {
            PieceView objectView = (PieceView) object.getTag();
            activity.setObjectHighlight(objectView.viewMesh, false);
        }

        hide();
        update();
        activity.render();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> result) {
        // Ignored while cancelActionSelection is set, which a button press does. A press on a
        // button therefore does not also select the piece behind it.
        if (canTransformObject(result.object) && !isActiveObject(result.object)) {
            setActiveObject(result.object);
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        if (!visible || activeObjects == null) return;

        RaycastHit<Object3D> result = raycaster.intersectObjects(objects);

        if (result.hasHit) {
            Object3D button = result.object;
            onButtonClick((Button) button.getTag());
            // Stops the same touch from also being treated as a piece selection.
            cancelActionSelection = true;

            for (Object3D activeObject : activeObjects) {
                if (PieceHelper.isPiece(activeObject)) {
                    PieceView activeObjectView = (PieceView) activeObject.getTag();
                    // Syncs each piece's view mesh with the transform the button action just
                    // changed.
                    activeObjectView.updateViewMeshTransform();
                }
            }

            // Must come before the opacity change, because update() resets every button to the
            // resting opacity.
            update();
            button.getMaterial().setOpacity(1F);
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (visible) {
            for (Button button : buttons) {
                button.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
            }
        }

        // Shows the controls again only for a single selected object.
        if (activeObjects != null && activeObjects.size() == 1 && !visible) {
            update();
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (oldTool == this) destroy();
    }

    /**
     * Destroys the object transform controls tool.
     */
    public void destroy() {
        // Cleared first so the action handlers return early until a new selection is made.
        activeObjects = null;
        activity.removeObjectHighlight();
        hide();
    }

    /**
     * Returns whether the object specified may be transformed through the transform controls.
     *
     * @param object The object.
     * @return Returns true if the object may be transformed.
     */
    protected boolean canTransformObject(Object3D object) {
        return PieceHelper.isPiece(object) && !cancelActionSelection;
    }

    /**
     * Returns the midpoint position of the selected objects.
     *
     * @return Returns the midpoint position.
     */
    protected Vector3 midpoint() {
        Vector3 midpoint = new Vector3();

        for (Object3D object : activeObjects) midpoint.add(object.position);
        // Mean of the positions. For example, (0,0,0) and (2,4,0) give (1,2,0).
        midpoint.multiply(1F / (float) activeObjects.size());

        return midpoint;
    }

    /**
     * Performs an action based on the button clicked.
     *
     * @param button The button.
     */
    protected abstract void onButtonClick(Button button);

    /**
     * Class that defines a transform button.
     */
    public static class Button {
        /**
         * The button corresponding side.
         */
        public final Side side;

        /**
         * The canvas rendering the button image.
         */
        protected final GLCanvas canvas;

        /**
         * The image drawable resource associated with the button.
         */
        protected final int image;

        /**
         * The button mesh.
         */
        protected Mesh mesh;

        /**
         * The button tag.
         */
        protected Object tag;

        /**
         * Constructor.
         *
         * @param side  The button side.
         * @param image The button image resource (R.drawable).
         */
        public Button(Side side, int image) {
            this.side = side;
            this.image = image;
            this.canvas = null;
        }

        /**
         * Constructor.
         *
         * @param side   The button side.
         * @param canvas The button image canvas.
         */
        public Button(Side side, GLCanvas canvas) {
            this.side = side;
            this.image = 0;
            this.canvas = canvas;
        }
    }
}

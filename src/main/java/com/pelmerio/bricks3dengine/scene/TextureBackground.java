/*
 * Draws a texture as a backdrop in one of three modes: a flat quad fitted to the viewport, a box,
 * or a sphere seen from inside. init runs lazily from the base render and builds an orthographic
 * camera and the object for the current mode. render then either fits the camera to the viewport
 * and can scroll the texture (quad), or follows the scene camera's rotation (box, sphere).
 * setTexture clears the built object and the initialized flag so the next frame rebuilds. setMode
 * and setShowBorderFrame only store a value, which takes effect the next time init runs.
 */
package com.pelmerio.bricks3dengine.scene;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

public class TextureBackground extends MaterialBackground {
    /**
     * Scroll direction, read only when the quad is animated.
     */
    public Vector2 direction = new Vector2(-1f, 0f);

    /**
     * Android context used only to load the border frame drawable.
     */
    private Context context;
    private boolean animate = false;
    /**
     * Only the QUAD branch reads and clears this flag, so a new viewport size is applied only
     * after the flag is set again.
     */
    private boolean needsUpdate = true;
    private Mode mode = Mode.QUAD;
    private Texture texture;
    private boolean showBorderFrame = false;

    public TextureBackground() {
    }

    public TextureBackground(Texture texture) {
        this.texture = texture;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public Texture getTexture() {
        return texture;
    }

    public synchronized void setTexture(Texture texture) {
        this.texture = texture;

        this.object = null;
        this.camera = null;
        this.needsUpdate = true;
        this.initialized = false;
    }

    public boolean isShowBorderFrame() {
        return showBorderFrame;
    }

    public void setShowBorderFrame(boolean showBorderFrame) {
        this.showBorderFrame = showBorderFrame;
    }

    @Override
    protected synchronized void init() {
        // Every mode keeps this camera. In CUBE and SPHERE, updateCameraMatrix overwrites its
        // projection each frame with the scene camera's, so these bounds matter only for QUAD.
        camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
        camera.updateMatrix();

        switch (mode) {
            case QUAD: {
                Material material = new MeshMaterial(texture);
                material.setDepthTest(false);
                material.setDepthWrite(false);
                object = new Quad(material);
                break;
            }
            case CUBE: {
                Material material;
                // A cube texture gets the cube material; any other texture goes through the plain
                // mesh material.
                if (texture instanceof CubeTexture) {
                    material = new CubeMaterial((CubeTexture) texture);
                } else {
                    material = new MeshMaterial(texture);
                }
                material.setFaceCulling(Material.FaceCulling.FRONT);
                material.setDepthTest(false);
                material.setDepthWrite(false);

                Geometry geometry = new BoxGeometry(1, 1, 1);
                geometry.normals.clear();

                // A plain parent groups the box and the optional frame, so render can draw each
                // child with its own material.
                object = new Object3D();
                object.addChild(new Mesh(geometry, material));

                if (showBorderFrame) {
                    // context was stored in render just before the base render called init, so it
                    // is set by the time this runs.
                    Texture borderFrameTexture = new Texture(context, R.drawable.border_frame);
                    Material borderFrameMaterial = new MeshMaterial(borderFrameTexture);
                    borderFrameMaterial.setFaceCulling(Material.FaceCulling.FRONT);
                    borderFrameMaterial.setTransparent(true);
                    borderFrameMaterial.setDepthTest(false);
                    borderFrameMaterial.setDepthWrite(false);
                    // The frame reuses the box geometry and is drawn as a transparent second child
                    // over the box.
                    object.addChild(new Mesh(geometry, borderFrameMaterial));
                }
                object.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
                break;
            }
            case SPHERE: {
                Material material = new MeshMaterial(texture);
                material.setFaceCulling(Material.FaceCulling.FRONT);
                material.setDepthTest(false);
                material.setDepthWrite(false);

                Geometry geometry = new SphereGeometry(1f, 32, 16);
                geometry.normals.clear();

                object = new Mesh(geometry, material);
                object.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
                break;
            }
        }
        // The base init replaces the camera and object only when a material was set on the base
        // class; otherwise it just sets the initialized flag.
        super.init();
    }

    @Override
    public synchronized void render(GLRenderer renderer, Scene scene, Camera camera) {
        // Stored before super.render, because that call may run init, which needs the context for
        // the border frame.
        context = renderer.getContext();

        super.render(renderer, scene, camera);

        switch (mode) {
            case QUAD: {
                // Read after super.render, so an object that init has just rebuilt is the one
                // used.
                Material material = object.getMaterial();

                if (needsUpdate) {
                    float width = renderer.viewport.width;
                    float height = renderer.viewport.height;

                    float left = -1f;
                    float right = 1f;
                    float top = 1f;
                    float bottom = -1f;

                    // Shrink the shorter axis so the quad keeps the viewport's aspect ratio
                    if (width > height) {
                        // For a 1920x1080 viewport, top = 1080 / 1920 = 0.5625, so the camera
                        // shows x in [-1, 1] and y in [-0.5625, 0.5625]. A square viewport leaves
                        // both ranges at [-1, 1].
                        top = height / width;
                        bottom = -top;
                    }
                    if (height > width) {
                        right = width / height;
                        left = -right;
                    }

                    OrthographicCamera orthographicCamera = (OrthographicCamera) this.camera;
                    orthographicCamera.setLeft(left);
                    orthographicCamera.setRight(right);
                    orthographicCamera.setTop(top);
                    orthographicCamera.setBottom(bottom);
                    orthographicCamera.updateProjectionMatrix();

                    ((MeshMaterial) material).setTexture(texture);

                    needsUpdate = false;
                }

                if (animate) {
                    // The step is a tenth of the frame's delta time, then reduced modulo 10. A
                    // delta of 0.016 gives dist = 0.0016.
                    float dist = renderer.clock.getDeltaTime() * 0.1f % 10f;

                    // x is subtracted and y is added. With the default direction (-1, 0), offset.x
                    // grows by dist each frame and offset.y does not change.
                    texture.offset.x -= direction.x * dist;
                    texture.offset.y += dist * direction.y;
                }

                renderer.renderObject(scene, this.camera, object, material);

                break;
            }
            case CUBE: {
                // Scaled to size, and only the scene camera's rotation is copied, so the box stays
                // centred on the view.
                object.scale.set(size);
                object.updateMatrix();
                updateCameraMatrix(camera);

                // The CUBE branch of init always adds at least the box child, so objects it builds
                // take the per-child path.
                if (object.getChildCount() > 0) {
                    for (int i = 0, count = object.getChildCount(); i < count; i++) {
                        Object3D child = object.getChildAt(i);
                        renderer.renderObject(scene, this.camera, child, child.getMaterial());
                    }
                } else {
                    renderer.renderObject(scene, this.camera, object, object.getMaterial());
                }
                break;
            }
            case SPHERE: {
                object.scale.set(size);
                object.updateMatrix();
                updateCameraMatrix(camera);

                renderer.renderObject(scene, this.camera, object, object.getMaterial());
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroys only the built object, in place of the base version that destroys the sphere
        // geometry and the base material.
        if (this.object != null) {
            this.object.onDestroy();
        }
    }

    /**
     * QUAD fills the screen as a flat image. CUBE and SPHERE surround the viewer and turn with the
     * scene camera.
     */
    public enum Mode {
        QUAD,
        CUBE,
        SPHERE
    }
}

/*
 * Pairs a shared piece definition with one placed instance of it. The instance has a collider mesh
 * that holds its position and rotation, and a view mesh that copies that pose and shows the
 * piece's geometry. clone hands the same Piece object to the copy, so for configurable pieces
 * every size or geometry query loads this view's config into the piece, reads it, and then
 * restores it. update refreshes pose, dimensions, geometry and collider shape in that order.
 * isConnectedWith runs a sphere check and then GJK/EPA over each shape pair, and the clone, reset
 * and decal helpers work on the same two meshes.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.app.DebugMode;

import java.util.ArrayList;
import java.util.List;

public class PieceView {

    /**
     * Built with a reference back to this view. It is refreshed at the end of each update, after
     * width, height and depth are set.
     */
    public final ColliderShape colliderShape = new ColliderShape(this);

    public final ArrayList<PieceView> connectedPieces = new ArrayList<>();
    public boolean connected = false;

    // Body
    public Piece piece;

    // Mesh
    public final Mesh colliderMesh;
    public final Mesh viewMesh;
    public int[] colors;

    // Configuration
    public final ContentValues config;
    public Vector3 originPosition;
    /**
     * Pose to return to: resetRotation restores originQuaternion once and then clears it.
     */
    public Quaternion originQuaternion;

    // Sides
    public short width, height, depth;
    public byte side;

    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion quaternion) {
        this(piece, colors, position, quaternion, null);
    }

    /**
     * Configurable pieces get their own ContentValues, which the closing update call fills from
     * the config argument. Other pieces keep a null config.
     */
    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion quaternion, ContentValues config) {
        this.colors = colors;
        this.piece = piece;
        this.config = piece instanceof ConfigurablePiece ? new ContentValues() : null;

        colliderMesh = new Mesh();
        // Both meshes are tagged with this view, so code holding either mesh can get back to its
        // PieceView through the tag.
        colliderMesh.setTag(this);

        // With collider debugging on, the collider mesh is left without a parent and update draws
        // its shapes instead.
        if (!DebugMode.isEnabled(DebugMode.PIECE_COLLIDER)) {
            colliderMesh.setParent(piece.helper.scene);
        }

        // Creates the view mesh with simulated config state.
        if (piece instanceof ConfigurablePiece) {
            ((ConfigurablePiece) piece).saveState().load(config);
        }
        // Material and mesh are built while the piece holds the config argument's state, so a
        // configurable piece's view starts out matching that config.
        Material material = piece.createMaterial(colors);
        viewMesh = piece.createMesh(material);
        viewMesh.setTag(this);

        // Restores the configuration state.
        if (piece instanceof ConfigurablePiece) {
            ((ConfigurablePiece) piece).restoreState();
        }

        // createMesh has just built the geometry, so only pose, size and collider shape are
        // refreshed here.
        update(position, quaternion, config, false);
    }

    public void update(Vector3 position, Quaternion quaternion, ContentValues config) {
        update(position, quaternion, config, true);
    }

    /**
     * A null position or quaternion keeps the current one, so callers can change size alone.
     */
    public void update(Vector3 position, Quaternion quaternion, ContentValues config, boolean updateGeometry) {
        if (position != null) {
            colliderMesh.position.copy(position);
        }
        if (quaternion != null) {
            colliderMesh.quaternion.copy(quaternion);
        }

        Geometry newGeometry = null;

        // Size update.
        if (piece instanceof ConfigurablePiece) {
            // Skipped when the caller passes this view's own config, which would otherwise be
            // copied onto itself.
            if (this.config != config) {
                this.config.copy(config);
            }
            ConfigurablePiece piece = (ConfigurablePiece) this.piece;
            // Other views share the piece object, so it holds this view's config only while size
            // and geometry are read, and is then restored.
            piece.saveState().load(this.config);
            width = piece.getWidth();
            height = piece.getHeight();
            depth = piece.getDepth();
            if (updateGeometry) {
                newGeometry = piece.getGeometry();
            }
            piece.restoreState();
        } else {
            width = piece.getWidth();
            height = piece.getHeight();
            depth = piece.getDepth();
            if (updateGeometry) {
                newGeometry = this.piece.getGeometry();
            }
        }

        if (updateGeometry) {
            // An existing geometry receives the new data through copy instead of being swapped for
            // the new object.
            Geometry geometry = viewMesh.getGeometry();
            if (geometry == null) {
                viewMesh.setGeometry(newGeometry);
            } else {
                viewMesh.setGeometry(geometry.copy(newGeometry));
            }
            Material material = viewMesh.getMaterial();
            // A multi-material is refreshed from the geometry that was just set.
            if (material instanceof MultiMaterial) {
                ((MultiMaterial) material).updateFromGeometry(viewMesh.getGeometry());
            }
        }

        // The view mesh takes the pose first, then the collider shape is rebuilt from the new
        // width, height and depth.
        updateViewMeshTransform();
        colliderShape.update();

        if (DebugMode.isEnabled(DebugMode.PIECE_COLLIDER)) {
            Material debugMaterial = DebugDraw.createMaterial(piece.id);

            Object3D debugObject = new Object3D();
            debugObject.setName("debugObject-PieceCollider-" + colliderMesh.id);

            // Each update replaces the debug object named after this collider mesh, so repeated
            // updates leave a single set of debug shapes.
            Object3D existingDebugObjects = piece.helper.scene.getChildByName(debugObject.getName());
            piece.helper.scene.removeChild(existingDebugObjects);
            piece.helper.scene.addChild(debugObject);

            Shape[] shapes = colliderShape.shapes;
            for (Shape shape : shapes) {
                // Each debug mesh copies the collider mesh pose whenever its matrix is updated, so
                // it follows the piece without further calls.
                Mesh debugShapeMesh = new Mesh(shape.toGeometry(), debugMaterial) {
                    @Override
                    public void updateMatrix() {
                        this.position.copy(PieceView.this.colliderMesh.position);
                        this.quaternion.copy(PieceView.this.colliderMesh.quaternion);
                        super.updateMatrix();
                    }
                };

                debugObject.addChild(debugShapeMesh);
            }
        }
    }

    /**
     * Half the box diagonal, the radius of a sphere around the piece. For example, width 10,
     * height 20 and depth 20 give sqrt(900) * 0.5 = 15.
     */
    public float getRadius() {
        return (float) (Math.sqrt(width * width + height * height + depth * depth) * 0.5);
    }

    public void updateViewMeshTransform() {
        updateViewMeshTransform(false);
    }

    /**
     * With worldSpace set, the collider mesh pose is taken through its parents. Otherwise its
     * local position and quaternion are copied as they are.
     */
    public void updateViewMeshTransform(boolean worldSpace) {
        if (worldSpace) {
            colliderMesh.getWorldPosition(viewMesh.position);
            colliderMesh.getWorldQuaternion(viewMesh.quaternion);
        } else {
            viewMesh.position.copy(colliderMesh.position);
            viewMesh.quaternion.copy(colliderMesh.quaternion);
        }
    }

    /**
     * Fills and returns the caller's box, sized from width, height and depth and moved by the
     * collider mesh pose, so no new box is made.
     */
    public Box3 computeBoundingBox(Box3 box) {
        box.setFromSize(width, height, depth);
        box.transform(colliderMesh.position, colliderMesh.quaternion);
        return box;
    }

    /**
     * A view counts as connected with itself.
     */
    public boolean isConnectedWith(PieceView other) {
        if (other == this) {
            return true;
        }

        float radius = this.getRadius();
        float otherRadius = other.getRadius();

        float margin = 0.5f;
        float collisionMargin = 0.55f;
        // Broad check before GJK/EPA: centers farther apart than both radii plus 0.5 * 0.55 =
        // 0.275 cannot touch. For example, radii 15 and 10 allow up to 25.275. The comparison is
        // done squared to avoid a square root.
        float maxDistance = radius + otherRadius + margin * collisionMargin;
        float maxDistanceSquared = maxDistance * maxDistance;
        float distanceSquared = this.colliderMesh.position.distanceToSq(other.colliderMesh.position);
        if (distanceSquared > maxDistanceSquared) {
            return false;
        }

        // The activity's shared GJK/EPA instance gets its margins set to 0.55 before testing, and
        // keeps that setting after this call.
        GjkEpa gjkEpa = piece.helper.getActivity().simpleCollisionDetector.gjkEpa;
        gjkEpa.setMargins(collisionMargin);

        Shape[] shapes = this.colliderShape.getShapes();
        Shape[] otherShapes = other.colliderShape.getShapes();

        // Every pair of shapes is tested with each view's collider pose, and the first hit returns
        // true.
        for (Shape shape : shapes) {
            for (Shape otherShape : otherShapes) {
                boolean collision = gjkEpa.testCollision(
                        shape, otherShape,
                        this.colliderMesh.position, other.colliderMesh.position,
                        this.colliderMesh.quaternion, other.colliderMesh.quaternion);
                if (collision) {
                    return true;
                }
            }
        }

        return false;
    }

    public Object3D getAnimationObject() {
        return getAnimationObjectAt(0);
    }

    /**
     * For a skinned mesh this returns the bone at that index. Otherwise it returns the whole view
     * mesh, whatever the index.
     */
    public Object3D getAnimationObjectAt(int boneIndex) {
        return viewMesh instanceof SkinnedMesh ? ((SkinnedMesh) viewMesh).getBoneAt(boneIndex) : viewMesh;
    }

    public void resetRotation() {
        // Without a stored origin, the rotation is kept only if each Euler angle rounds to 0, 90
        // or 180 degrees in absolute value. For example, 45 on any axis resets to identity, while
        // -90 is kept.
        if (originQuaternion == null) {
            Vector3 angles = colliderMesh.quaternion.toEulerAngles();
            for (byte i = 0; i < 3; i++) {
                int a = Math.abs(Mathf.round(Mathf.toDegrees(angles.getValueAt(i))));
                if (a != 0 && a != 90 && a != 180) {
                    colliderMesh.quaternion.identity();
                    break;
                }
            }
        } else {
            // A stored origin is restored once and cleared, so the next call takes the angle check
            // above.
            colliderMesh.quaternion.copy(originQuaternion);
            originQuaternion = null;
        }

        VehicleCreatorActivity activity = piece.helper.getActivity();
        // Collision is detected again on the collider mesh only when an activity is present. The
        // view mesh then follows the new rotation.
        if (activity != null) {
            activity.simpleCollisionDetector.detectCollision(colliderMesh);
        }

        updateViewMeshTransform();
    }

    public void resetAnimationObjectTransform() {
        if (viewMesh instanceof SkinnedMesh) {
            SkinnedMesh skinnedMesh = (SkinnedMesh) viewMesh;
            for (int i = 0, bl = skinnedMesh.getBoneCount(); i < bl; i++) {
                Bone bone = skinnedMesh.getBoneAt(i);
                // A bone whose tag is an Object[] holds the position to reset to at index 0 and
                // the quaternion at index 1.
                if (bone.getTag() instanceof Object[]) {
                    Object[] data = (Object[]) bone.getTag();
                    bone.position.copy((Vector3) data[0]);
                    bone.quaternion.copy((Quaternion) data[1]);
                } else {
                    // Other bones go to the origin with no rotation, then move to the center of
                    // the first marker that has no vertices and names this bone index.
                    bone.position.setZero();
                    bone.quaternion.identity();
                    ArrayList<Marker> markers = piece.getMarkers();
                    if (markers != null) {
                        for (Marker marker : markers) {
                            if (marker.vertices == null && marker.boneIndex == i) {
                                marker.getCenter(bone.position);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public PieceView clone() {
        // The copy shares the Piece object but gets its own colors array, pose vectors and config,
        // and the constructor builds fresh meshes for it.
        PieceView cloned = new PieceView(
                piece, colors.clone(),
                colliderMesh.position.clone(), colliderMesh.quaternion.clone(),
                config != null ? config.clone() : null);

        ArrayList<Object3D> decals = getDecals();
        for (Object3D decal : decals) {
            Object3D clonedDecal = decal.clone();
            // Each decal gets its own cloned geometry before it is attached to the copy's view
            // mesh.
            clonedDecal.setGeometry(decal.getGeometry().clone());
            cloned.viewMesh.addChild(clonedDecal);
        }

        return cloned;
    }

    public void setVisible(boolean visible) {
        colliderMesh.setVisible(visible);
        if (!visible) {
            // A hidden collider mesh is also put on layer 27, and a shown one is taken off it. The
            // view mesh only changes visibility.
            colliderMesh.layers.set(27);
        } else {
            colliderMesh.layers.unset(27);
        }
        viewMesh.setVisible(visible);
    }

    public ArrayList<Object3D> getDecals() {
        ArrayList<Object3D> decals = new ArrayList<>();
        List<Object3D> children = viewMesh.getChildren();
        // Iteration holds the children list's lock, so other code that locks the list cannot
        // change it mid-loop. The result is a new list of the children whose names start with
        // Decal.
        synchronized (children) {
            for (Object3D child : children) {
                if (child.getName().startsWith("Decal")) {
                    decals.add(child);
                }
            }
        }
        return decals;
    }
}

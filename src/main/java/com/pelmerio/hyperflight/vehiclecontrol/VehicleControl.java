/*
 * Runs a play session for a vehicle assembled from pieces in the creator activity. onLoad gathers
 * the pieces into controllableVehicle and loads the stage and challenge. setupVehicle then turns
 * every connected piece into shapes, wheels and engines on one physics body whose visual object is
 * vehicleMesh, and createCameras builds the camera list. onPostLoad wires the HUD and switches to
 * PLAYING at the end of a drawn frame. The synchronized update is a per-frame state machine: while
 * PLAYING it consumes button flags, steps physics, drives engines and control surfaces and
 * refreshes the HUD, while end states show the message window and RESTART/EXIT tear everything
 * down through exit. Contact callbacks either end the game or break pieces off through
 * disconnectPiece, which cascades to pieces that lose their link to the cockpit.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.NightVisionPass;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.postprocessing.ShaderPass;
import com.pelmerio.bricks3dengine.postprocessing.TelescopicSightPass;
import com.pelmerio.bricks3dengine.postprocessing.VideoGlitchPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.MainRotor;
import com.pelmerio.bricks3dphysics.objects.TailRotor;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.app.DebugMode;
import com.pelmerio.hyperflight.app.SceneUtils;
import com.pelmerio.hyperflight.challenge.Challenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.ActivationButtonListener;
import com.pelmerio.hyperflight.piece.AnimatablePiece;
import com.pelmerio.hyperflight.piece.CameraPiece;
import com.pelmerio.hyperflight.piece.ConstrainedPiece;
import com.pelmerio.hyperflight.piece.EnginePiece;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.HorizontalStabilizerPiece;
import com.pelmerio.hyperflight.piece.LandingGearPiece;
import com.pelmerio.hyperflight.piece.Marker;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.VerticalStabilizerPiece;
import com.pelmerio.hyperflight.piece.WingPiece;
import com.pelmerio.hyperflight.vehiclecontrol.gun.Bullet;
import com.pelmerio.hyperflight.vehiclecontrol.gun.GunManagers;
import com.pelmerio.hyperflight.widget.MenuButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * update, both setState overloads, exit and restart are synchronized on this instance, so a state
 * change requested from a UI callback never interleaves with a running frame update.
 */
public class VehicleControl implements AsyncLoader.OnLoadListener, EventListeners.OnContactListener {

    /**
     * LOADING lasts until onPostLoad's end-of-frame callback sets PLAYING. COLLIDED, TIMES_UP and
     * LOSE latch gameover the first time update sees them. RESTART and EXIT are set with
     * forceChange from the message window so they pass that latch.
     */
    public enum State {
        LOADING,
        PLAYING,
        PAUSED,
        COLLIDED,
        TIMES_UP,
        LOSE,
        COMPLETED,
        RESTART,
        EXIT
    }

    /**
     * Selects both the getter used for the HUD speed and the HUD suffixes; IMPERIAL and NAUTICAL
     * both show altitude in feet, and only METRIC uses the plain altitude.
     */
    public enum Unit {
        IMPERIAL,
        METRIC,
        NAUTICAL
    }

    /**
     * One instance shared by every wheel shape created in createWheel; the other vehicle shapes
     * keep their default material.
     */
    private final ContactMaterial wheelContactMaterial = new ContactMaterial(0.01F, 0.05F);

    /**
     * Indices 0 and 1 of cameras are the chase and orbit TargetCameras built in createCameras;
     * cameras from this index on are attached to camera pieces. Code casts to TargetCamera below
     * this index and reads a PieceView tag at or above it.
     */
    public static final byte CAMERA_PIECE_START_INDEX = 2;
    public static final short MAX_SPEED_KMH = 500;
    /**
     * Scratch vector reused by playLandingGearRetractionSound every frame so no allocation happens
     * there.
     */
    public final Vector3 tmpVector = new Vector3();
    public final VehicleCreatorActivity activity;
    public final PhysicsManager physicsManager = new PhysicsManager();
    public final Scene scene;
    /**
     * Refreshed at the start of each PLAYING frame, before the engine and landing gear sounds
     * measure their distance from the active camera.
     */
    public final Vector3 cameraWorldPosition = new Vector3();
    public final ArrayAssoc<Object> tags = new ArrayAssoc<>();
    /**
     * Parent of every connected piece's collider and view meshes and the visual object of
     * vehicleBody. setupVehicle places its origin at the center of all pieces' bounding box, so
     * piece positions become offsets from that center.
     */
    public final Object3D vehicleMesh = new Object3D();
    public final AerialVehicle vehicle = new AerialVehicle();
    /**
     * Holds every piece of the build together with its connections, and the bounding box that
     * setupVehicle, setTakeoffPosition, createCameras and createEngine read.
     */
    private final ControllableVehicle controllableVehicle = new ControllableVehicle();
    /**
     * Built once in the constructor and posted to the UI thread by changeCamera each time the
     * camera changes.
     */
    private final Runnable showCurrentCameraIndexMsg;
    /**
     * The wing, stabilizer, animatable, activation and camera lists are filled in setupVehicle
     * from connected pieces only. disconnectPiece shrinks all of them except cameraPieces and
     * activationButtonListeners.
     */
    private final ArrayList<PieceView> wingPieces = new ArrayList<>();
    private final ArrayList<PieceView> horizontalStabilizerPieces = new ArrayList<>();
    private final ArrayList<PieceView> verticalStabilizerPieces = new ArrayList<>();
    private final ArrayList<PieceView> animatablePieces = new ArrayList<>();
    /**
     * Polled every PLAYING frame; its emptiness also decides whether the activation button is
     * shown in onPostLoad.
     */
    private final ArrayList<PieceView> activationButtonListeners = new ArrayList<>(0);
    private final ArrayList<PieceView> cameraPieces = new ArrayList<>();
    /**
     * Ordered as described at CAMERA_PIECE_START_INDEX; every camera's aspect is refreshed in
     * onSurfaceChanged.
     */
    private final ArrayList<PerspectiveCamera> cameras = new ArrayList<>();
    /**
     * Scratch Euler angles reused for every control surface in updateControlSurfaces.
     */
    private final Vector3 rotation = new Vector3();
    private final StageManager stageManager;
    public final GunManagers gunManagers = new GunManagers(this);
    public final ParticleSystems particleSystems = new ParticleSystems(this);
    /**
     * Set by the gear button's click listener. It stays true for the rest of one PLAYING frame, so
     * animated pieces can read it through isGearButtonClicked, and is cleared at the end of that
     * frame.
     */
    private boolean gearButtonClicked = false;
    /**
     * Set by the power button and consumed at the start of the next PLAYING frame, which toggles
     * every engine once.
     */
    private boolean powerButtonClicked = false;
    private int currentCameraIndex = 0;
    private ViewHolder viewHolder;
    /**
     * Accumulates deltaTime between HUD refreshes; see updateHUD.
     */
    private float updateHUDTime;
    private State state = State.LOADING;
    /**
     * Set when the message window opens and cleared only when its close animation ends, so
     * onBackPressed and showMessageWindow ignore calls while it is on screen or closing.
     */
    private boolean messageWindowVisible = false;
    /**
     * The post-process pass of the current piece camera, if any; changeCamera replaces it and exit
     * removes it.
     */
    private ShaderPass cameraFilterPass;
    /**
     * Once true, setState without forceChange is ignored, so later contacts cannot overwrite the
     * end state. Only restart clears it.
     */
    private boolean gameover = false;
    protected Body vehicleBody;
    /**
     * Set by createEngine for a MAIN_ROTOR piece; it enables updateMainRotors and lets
     * updateWingArea skip a vehicle that has a rotor but no wings.
     */
    private boolean hasMainRotor = false;
    private Challenge challenge;
    /**
     * Non-null only in the CHALLENGE debug mode, where it replaces the TargetCamera input and
     * update.
     */
    private OrbitControls orbitControls;
    /**
     * Set by the camera button on the UI side; the switch itself happens inside update so the
     * renderer camera changes within the frame loop.
     */
    private boolean requestChangeCamera = false;
    /**
     * Added once when the game ends and removed again in exit.
     */
    private VideoGlitchPass videoGlitchPass;

    public VehicleControl(VehicleCreatorActivity activity) {
        this.activity = activity;
        scene = activity.getScene();
        stageManager = new StageManager(activity);

        // For a piece camera the toast shows the piece's configured name when it is not empty;
        // otherwise it shows the position in the list. For example, index 2 of 4 cameras formats
        // the template with 3 and 4. Locale.ENGLISH fixes the digit format.
        showCurrentCameraIndexMsg = () -> {
            String title = "";
            if (currentCameraIndex >= CAMERA_PIECE_START_INDEX) {
                PieceView view = (PieceView) cameras.get(currentCameraIndex).getTag();
                if (view != null) {
                    title = view.config.getString("name", "");
                }
            }
            String templateStr = activity.getString(R.string.camera_n_of_n);
            String toastStr = String.format(Locale.ENGLISH, templateStr, currentCameraIndex + 1, cameras.size());
            AppUtils.showToast(activity, title.isEmpty() ? toastStr : title);
        };
    }

    /**
     * The order of steps matters. Pieces are marked and measured first so vehicleMesh can sit at
     * their center. The body's mass is set before the loop because createWheel reads it for
     * suspension stiffness. Wheels, guns and mass properties are finalized before takeoff
     * placement. The body joins the world before marked pieces are detached, because
     * disconnectPiece adds free bodies to the same world and samples the vehicle's velocity.
     * Constraints are built last.
     */
    private void setupVehicle() {
        // The returned pieces are the ones detached after the vehicle has been added to the world.
        ArrayList<PieceView> pieces = controllableVehicle.markConnectedPieces();

        // Compute bounding box of all pieces together.
        controllableVehicle.computeAABB();
        // The bounding box center becomes the vehicle origin, so transformPieceToLocalSpace turns
        // each piece position into an offset from it.
        controllableVehicle.aabb.getCenter(vehicleMesh.position);

        vehicle.setMaxSpeed(8888.889F);
        vehicle.setTorqueForce(50);
        vehicle.setAutoLevelFactor(0.2F);

        // Tagging the body with this lets onSolveContact recognise vehicle shapes by their body's
        // tag.
        vehicleBody = vehicle.getBody();
        vehicleBody.setTag(this);
        vehicleBody.layers.set(1);
        // Total mass of the pieces; disconnectPiece resets it the same way after each loss.
        vehicleBody.setMass(controllableVehicle.getTotalMass());
        vehicleBody.setVisualObject(vehicleMesh);
        vehicleMesh.updateMatrix();

        Box3 aabb = new Box3();
        ArrayList<PieceView> constrainedPieces = new ArrayList<>();

        // Fill vehicleMesh.
        for (PieceView pieceView : controllableVehicle.pieces) {
            // This runs for every piece, connected or not, so that a piece detached later can get
            // its world pose back from its vehicleMesh parent.
            transformPieceToLocalSpace(pieceView);

            if (!pieceView.connected) {
                continue;
            }

            if (pieceView.piece instanceof ConstrainedPiece) {
                constrainedPieces.add(pieceView);
            }
            if (pieceView.piece instanceof WingPiece || pieceView.piece instanceof HorizontalStabilizerPiece) {
                pieceView.computeBoundingBox(aabb);
                // Mathf.sign of the box's lowest x gives the side of the piece, e.g. min.x = -120
                // gives -1 and min.x = 30 gives 1. updateControlSurfaces multiplies stabilizer
                // deflection by it so both halves mirror each other.
                pieceView.side = (byte) Mathf.sign(aabb.min.x);

                ArrayList<PieceView> wingSurfacePieces = pieceView.piece instanceof WingPiece
                        ? wingPieces : horizontalStabilizerPieces;
                wingSurfacePieces.add(pieceView);
            } else if (pieceView.piece instanceof VerticalStabilizerPiece) {
                verticalStabilizerPieces.add(pieceView);
            }

            if (pieceView.piece instanceof LandingGearPiece) {
                // Landing gear is represented by a wheel shape only; its own collider shapes are
                // not added to the body.
                createWheel(pieceView);
            } else {
                // Create a shape child for each shape of the piece.
                Shape[] pieceShapes = pieceView.colliderShape.getShapes();
                ArrayList<ShapeChild> shapes = new ArrayList<>();
                for (Shape shape : pieceShapes) {
                    // Each child is tagged with its piece so disconnectPiece can strip it and
                    // onSolveContact can tell which piece took the impulse.
                    ShapeChild shapeChild = new ShapeChild(shape, pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                    shapeChild.setTag(pieceView);
                    shapes.add(shapeChild);
                }
                vehicleBody.children.addAll(shapes);

                // The engine receives the same ShapeChild list, which is also drawn by the engine
                // debug view.
                if (pieceView.piece instanceof EnginePiece) {
                    createEngine(pieceView, shapes);
                }
            }

            if (pieceView.piece instanceof AnimatablePiece) {
                AnimatablePiece animatablePiece = (AnimatablePiece) pieceView.piece;
                // Only pieces whose onCreateAnimation returns true are animated each frame.
                if (animatablePiece.onCreateAnimation(this, pieceView)) {
                    animatablePieces.add(pieceView);
                }
            }

            if (pieceView.piece instanceof ActivationButtonListener) {
                if (((ActivationButtonListener) pieceView.piece).isUseActivationButton()) {
                    activationButtonListeners.add(pieceView);
                }
            }

            if (pieceView.piece instanceof CameraPiece) {
                cameraPieces.add(pieceView);
            }
        }

        // Runs once every wing has been collected; disconnectPiece reruns it when a wing is lost.
        updateWingArea();

        vehicle.setupWheels();
        gunManagers.init();
        vehicleBody.updateMassProperties();
        vehicleBody.setAABBNeedsUpdate(true);

        // Placement happens after the shapes and mass properties are final and before the body
        // joins the world.
        setTakeoffPosition();

        vehicle.addToWorld(physicsManager.world);
        scene.addChild(vehicleMesh);

        // Disconnect marked pieces.
        for (PieceView pieceView : pieces) {
            disconnectPiece(pieceView, false);
        }

        // Create the constraints last.
        for (PieceView pieceView : constrainedPieces) {
            // Each constrained piece builds its constraint against the finished vehicle in
            // onCreateConstraint.
            ConstrainedPiece constrainedPiece = (ConstrainedPiece) pieceView.piece;
            constrainedPiece.onCreateConstraint(this, pieceView);
        }
    }

    /**
     * Uses the stage start pose unless the challenge supplies one. A challenge start higher than
     * 10000 begins in flight: velocity 4000 along the start orientation's +Z, full throttle and
     * every engine already at rotation velocity 0.6. The position is then shifted by the
     * horizontal part of the bounding box center, rotated by the start orientation; for example a
     * center of (100, 40, -60) becomes (100, 0, -60) before rotation and subtraction.
     */
    private void setTakeoffPosition() {
        Vector3 position = stageManager.startPosition;
        Quaternion quaternion = stageManager.startQuaternion;
        if (challenge != null && challenge.getStartPosition() != null) {
            position = challenge.getStartPosition();
            quaternion = challenge.getStartQuaternion();

            if (position.y > 10000) {
                // set(0, 0, 1) starts from the unit +Z axis; after rotation, multiply scales it to
                // the launch speed.
                vehicleBody.linearVelocity.set(0, 0, 1).applyQuaternion(quaternion).multiply(4000);
                vehicle.setThrottleInput(1);
                ArrayList<VehicleEngine> engines = vehicle.getEngines();
                for (VehicleEngine engine : engines) {
                    engine.setRotationVelocity(0.6F);
                }
            }
        }

        // Cloned so the subtraction below never alters the stage's or challenge's stored start
        // vector.
        Vector3 vehiclePosition = position.clone();
        Vector3 correction = new Vector3();
        controllableVehicle.aabb.getCenter(correction);
        // The vertical offset is dropped so the correction only moves the vehicle horizontally.
        correction.y = 0;
        correction = correction.clone().applyQuaternion(quaternion);
        vehiclePosition.sub(correction);
        vehicleBody.position.transform(vehiclePosition, quaternion);
        vehicleBody.quaternion.copy(quaternion);
        // Pushes the new body pose onto vehicleMesh right away, before the first physics step.
        vehicleBody.updateVisualObject();
    }

    /**
     * The cockpit is never detached. With destroy true the meshes are removed outright; otherwise
     * the piece becomes its own dynamic body at its current world pose, moving with the vehicle's
     * velocity at that point. Only a piece that was still connected is then removed from the
     * wheels, engines, surface and animation lists and from the body's shapes, after which the
     * body is recentred, its mass reset and the detachment cascaded to neighbours.
     */
    public void disconnectPiece(final PieceView pieceView, boolean destroy) {
        if (pieceView == controllableVehicle.cockpitPiece) {
            return;
        }

        // Captured before clearing the flag, so the cleanup below runs only for a piece that was
        // still part of the vehicle; the cascade also skips neighbours whose flag is already
        // false.
        final boolean pieceWasConnected = pieceView.connected;
        pieceView.connected = false;

        if (destroy) {
            pieceView.colliderMesh.setParent(null);
            pieceView.viewMesh.remove();
        } else {
            // The matrix is refreshed first so the world pose is read from the vehicle's current
            // pose, and that pose is written into the collider mesh's own position and rotation
            // before it is reparented to the scene.
            vehicleMesh.updateMatrix();
            pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
            pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);

            pieceView.colliderMesh.setParent(scene);
            scene.addChild(pieceView.viewMesh);
            pieceView.updateViewMeshTransform();

            // Create a new detached body.
            Body body = new Body() {
                @Override
                public void updateVisualObject() {
                    super.updateVisualObject();
                    pieceView.colliderMesh.position.copy(position);
                    pieceView.colliderMesh.quaternion.copy(quaternion);
                }
            };
            body.setType(Body.Type.DYNAMIC);
            body.setMass(pieceView.colliderShape.mass);

            Shape[] shapes = pieceView.colliderShape.getShapes();
            for (Shape shape : shapes) {
                body.addShape(shape);
            }
            body.setVisualObject(pieceView.viewMesh);
            body.setAllowSleep(true);

            // Copy linear velocity.
            vehicleBody.getVelocityAtWorldPoint(pieceView.colliderMesh.position, body.linearVelocity);
            physicsManager.world.addBody(body);
        }

        if (pieceView.piece instanceof GunPiece) {
            // Guns are removed from their manager whether or not the piece was still connected.
            gunManagers.get(pieceView).removeGunPiece(pieceView);
        }

        if (pieceWasConnected) {
            if (pieceView.piece instanceof LandingGearPiece) {
                ArrayList<VehicleWheel> wheels = vehicle.getWheels();
                // The wheel's ShapeChild carries no piece tag, so its shapes are removed here
                // explicitly; the tag loop further down would miss them. Only the first wheel
                // tagged with this piece is removed.
                for (int i = 0; i < wheels.size(); i++) {
                    VehicleWheel wheel = wheels.get(i);
                    if (wheel.getTag() == pieceView) {
                        for (ShapeChild shape : wheel.getShapes()) {
                            vehicleBody.children.remove(shape);
                        }
                        wheels.remove(i);
                        break;
                    }
                }
            } else if (pieceView.piece instanceof WingPiece || pieceView.piece instanceof HorizontalStabilizerPiece) {
                if (pieceView.piece instanceof WingPiece) {
                    wingPieces.remove(pieceView);
                    // Only wings feed into the wing area, so losing a stabilizer does not
                    // recompute it.
                    updateWingArea();
                }
                if (pieceView.piece instanceof HorizontalStabilizerPiece) {
                    horizontalStabilizerPieces.remove(pieceView);
                }
            } else if (pieceView.piece instanceof VerticalStabilizerPiece) {
                verticalStabilizerPieces.remove(pieceView);
            } else if (pieceView.piece instanceof EnginePiece) {
                // Uses the explosion emitters created in createEngine, at the position the
                // collider mesh now holds.
                particleSystems.triggerExplosionParticleEmitters(pieceView.colliderMesh.position);

                ArrayList<VehicleEngine> engines = vehicle.getEngines();
                for (int i = 0; i < engines.size(); i++) {
                    VehicleEngine engine = engines.get(i);
                    if (engine.getTag() == pieceView) {
                        vehicle.removeEngine(engine);
                        break;
                    }
                }

                // Runs after the engine is removed so that the sound of a category with no engine
                // left is dropped.
                checkVehicleEngineSounds();
            }

            if (pieceView.piece instanceof AnimatablePiece) {
                AnimatablePiece animatablePiece = (AnimatablePiece) pieceView.piece;
                animatablePiece.onDestroyAnimation(this, pieceView);
                animatablePieces.remove(pieceView);
            }

            // The center is taken before the piece's shapes are removed; correctVehiclePosition
            // compares it with the center afterwards.
            if (vehicleBody.isAABBNeedsUpdate()) {
                vehicleBody.computeAABB();
            }
            Vector3 syncOrigin = vehicleBody.aabb.getCenter();

            // Remove shapes.
            for (int i = vehicleBody.children.size() - 1; i >= 0; i--) {
                ShapeChild shape = vehicleBody.children.get(i);
                if (shape.getTag() == pieceView) {
                    vehicleBody.children.remove(i);
                }
            }

            // Recentring happens before the mass reset and before the cascade, so every nested
            // disconnect starts from a recentred body.
            correctVehiclePosition(syncOrigin);
            vehicleBody.setMass(controllableVehicle.getTotalMass());
            disconnectPiecesWith(pieceView);
        }
    }

    /**
     * First removes pieceView from every neighbour's list. Then each neighbour that is still
     * connected but no longer reaches the cockpit is detached recursively. Neighbours that still
     * reach the cockpit stay in pieceView's own list.
     */
    private void disconnectPiecesWith(PieceView pieceView) {
        for (PieceView connectedPiece : pieceView.connectedPieces) {
            connectedPiece.connectedPieces.remove(pieceView);
        }

        for (int i = pieceView.connectedPieces.size() - 1; i >= 0; i--) {
            PieceView connectedPiece = pieceView.connectedPieces.get(i);
            if (connectedPiece.connected && !controllableVehicle.isConnectedWithMainCockpitPiece(connectedPiece)) {
                pieceView.connectedPieces.remove(i);
                disconnectPiece(connectedPiece, false);
                // Restart from the end of the list, which may have changed.
                i = pieceView.connectedPieces.size();
            }
        }
    }

    /**
     * Keeps the body origin at the center of its remaining shapes without moving anything in the
     * world. The offset is the new center expressed in the body's frame relative to the old one.
     * For example, if losing a wing moves the center 50 units toward -x, the offset is (-50, 0,
     * 0): every shape and piece mesh moves +50 in local x, and the body moves to the new center.
     */
    private void correctVehiclePosition(Vector3 syncOrigin) {
        vehicleBody.computeAABB();
        Vector3 syncTarget = vehicleBody.aabb.getCenter();
        Vector3 offset = new Vector3();
        Transform.worldPointToLocal(syncOrigin, vehicleBody.quaternion, syncTarget, offset);
        // A vanishing offset leaves every shape, mesh and the body where they are.
        if (offset.isAlmostZero()) {
            return;
        }

        ArrayList<VehicleWheel> wheels = vehicle.getWheels();
        ArrayList<VehicleEngine> engines = vehicle.getEngines();

        // Wheel shapes have no tag, so only the piece shapes move in this loop; landing gear is
        // shifted in the next loop through its meshes and wheel position instead.
        for (ShapeChild shape : vehicleBody.children) {
            Object tag = shape.getTag();
            if (tag instanceof PieceView) {
                PieceView pieceView = (PieceView) tag;
                shape.position.sub(offset);

                // Engine pieces are moved together with their VehicleEngine below.
                if (!(pieceView.piece instanceof EnginePiece)) {
                    pieceView.colliderMesh.position.copy(shape.position);
                    pieceView.viewMesh.position.copy(pieceView.colliderMesh.position);
                }
            }
        }

        // Landing gear and engine pieces also keep a separate local position in the physics
        // vehicle, which must move by the same offset.
        for (PieceView pieceView : controllableVehicle.pieces) {
            if (!pieceView.connected) {
                continue;
            }

            if (pieceView.piece instanceof LandingGearPiece) {
                pieceView.colliderMesh.position.sub(offset);
                pieceView.viewMesh.position.sub(offset);
                for (VehicleWheel wheel : wheels) {
                    if (wheel.getTag() == pieceView) {
                        wheel.localPosition.sub(offset);
                    }
                }
            } else if (pieceView.piece instanceof EnginePiece) {
                pieceView.colliderMesh.position.sub(offset);
                pieceView.viewMesh.position.sub(offset);
                for (VehicleEngine engine : engines) {
                    if (engine.getTag() == pieceView) {
                        engine.localPosition.sub(offset);
                    }
                }
            }
        }

        // Moving the body by the offset in world space cancels the inward shift of every child, so
        // the pieces appear not to move.
        vehicleBody.position.copy(syncTarget);
        vehicleBody.updateVisualObject();
    }

    /**
     * Converts the collider's creator-space position into vehicleMesh's local space before
     * parenting it; the view mesh is then re-derived from the collider.
     */
    private void transformPieceToLocalSpace(PieceView pieceView) {
        Transform.worldPointToLocal(vehicleMesh.position, vehicleMesh.quaternion, pieceView.colliderMesh.position);
        pieceView.colliderMesh.setParent(vehicleMesh);

        vehicleMesh.addChild(pieceView.viewMesh);
        pieceView.updateViewMeshTransform();
    }

    /**
     * Ignored while loading. In the CHALLENGE debug mode a tap on a challenge element retargets
     * the orbit controls and all touches go to them; otherwise touches go to the current camera
     * only when it is one of the two TargetCameras. With TOUCH_DISCONNECT_PIECE enabled, a tap
     * also destroys the first connected piece hit.
     */
    public void onTouchEvent(MotionEvent event) {
        if (state == State.LOADING) {
            return;
        }

        if (DebugMode.isEnabled(DebugMode.CHALLENGE)) {
            if (challenge != null) {
                // Clicking on a challenge element will move the orbit control target to it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.raycaster.setFromMotionEventAndCamera(event, cameras.get(0));
                    for (Element element : challenge.elements) {
                        // Elements are tested against a bounding sphere only, and the first hit in
                        // list order wins rather than the nearest one.
                        float boundingSphereRadius = element.body.computeBoundingRadius();
                        Vector3 intersection = Ray.intersectSphere(activity.raycaster.origin, activity.raycaster.direction,
                                element.object.position, boundingSphereRadius, null);
                        if (intersection != null) {
                            orbitControls.target.copy(intersection);

                            // Maximize the camera range momentarily.
                            float currentMaxDistance = orbitControls.getMaxDistance();
                            orbitControls.setMaxDistance(10000);
                            orbitControls.update(true);
                            orbitControls.setMaxDistance(currentMaxDistance);
                            break;
                        }
                    }
                }
            }

            orbitControls.onTouchEvent(event);
        } else if (!cameras.isEmpty() && currentCameraIndex < CAMERA_PIECE_START_INDEX) {
            TargetCamera targetCamera = (TargetCamera) cameras.get(currentCameraIndex);
            targetCamera.onTouchEvent(event);
        }

        // Disconnect the touched piece.
        if (DebugMode.isEnabled(DebugMode.TOUCH_DISCONNECT_PIECE) && event.getAction() == MotionEvent.ACTION_UP) {
            activity.raycaster.setFromMotionEventAndCamera(event, cameras.get(0));
            // One proxy is reused for every piece, taking each piece's collider geometry and world
            // pose in turn so the raycaster sees it in world space.
            Object3D pieceProxy = new Object3D();

            for (final PieceView pieceView : controllableVehicle.pieces) {
                if (!pieceView.connected) {
                    continue;
                }
                pieceProxy.setGeometry(pieceView.colliderMesh.getGeometry());
                pieceView.colliderMesh.getWorldPosition(pieceProxy.position);
                pieceView.colliderMesh.getWorldQuaternion(pieceProxy.quaternion);

                if (activity.raycaster.intersectObject(pieceProxy).hasHit) {
                    // The destroy call is deferred to the start of the next drawn frame instead of
                    // running inside the touch handler; the loop stops after the first hit.
                    activity.getRenderer().runOnBeginDrawFrame(() -> disconnectPiece(pieceView, true));
                    break;
                }
            }
        }
    }

    /**
     * Refreshes only once the accumulator reaches 0.06 in deltaTime units. At a deltaTime of
     * 0.0167 the accumulator reaches 0.0667 on the fourth frame, so the HUD refreshes on every
     * fourth frame. The reset happens before the current deltaTime is added, so the next interval
     * already starts with one frame counted.
     */
    private void updateHUD(float deltaTime) {
        if (updateHUDTime >= 0.06f) {
            float speed = 0;
            Unit unit = activity.getUnit();
            switch (activity.getUnit()) {
                case IMPERIAL:
                    speed = vehicle.getCurrentSpeedMph();
                    break;
                case METRIC:
                    speed = vehicle.getCurrentSpeedKmh();
                    break;
                case NAUTICAL:
                    speed = vehicle.getCurrentSpeedKts();
                    break;
            }
            // The speed is divided by 64 and rounded, e.g. 6400 shows 100; altitude is divided the
            // same way but not rounded.
            viewHolder.speedIndicator.setValue(Mathf.round(speed * 1 / 64.0F));

            float altitude = unit != Unit.METRIC ? vehicle.getAltitudeFt() : vehicle.getAltitude();
            viewHolder.altitudeIndicator.setValue(altitude * 1 / 64.0F);

            viewHolder.attitudeIndicator.setPitchAngle(vehicle.getPitchAngle());
            viewHolder.attitudeIndicator.setRollAngle(vehicle.getRollAngle());
            viewHolder.attitudeIndicator.postInvalidate();

            // The radar gets the vehicle's horizontal x/z position and its angle around the up
            // axis.
            viewHolder.radar.target.set(vehicleMesh.position.x, vehicleMesh.position.z);
            viewHolder.radar.setRotation(vehicleMesh.quaternion.getAngle(Vector3.up));
            viewHolder.radar.postInvalidate();

            if (challenge != null) {
                // Challenge UI changes are posted to the UI thread rather than run here.
                activity.runOnUiThread(challenge.updateUI);
            }
            updateHUDTime = 0;
        }
        updateHUDTime += deltaTime;
    }

    /**
     * The throttle slider is the collective, clamped at zero so a negative setting gives no
     * collective instead of a reverse one; the d-pad Y and X axes drive cyclic pitch and roll on
     * every main rotor.
     */
    private void updateMainRotors() {
        float collectiveInput = viewHolder.throttleControls.getValue();

        ArrayList<VehicleEngine> engines = vehicle.getEngines();
        for (VehicleEngine engine : engines) {
            if (engine instanceof MainRotor) {
                MainRotor mainRotor = (MainRotor) engine;
                mainRotor.setCollectiveInput(Math.max(0, collectiveInput));
                mainRotor.setCyclicPitchInput(viewHolder.dPadControls.getDeltaY());
                mainRotor.setCyclicRollInput(viewHolder.dPadControls.getDeltaX());
            }
        }
    }

    /**
     * Each surface's angle eases toward input times the maximum deflection by a lerp factor of 4 ×
     * deltaTime. With rollInput 1 and a wing at 0, the target is about -0.698 rad, and one step at
     * deltaTime 0.0167 moves it to about -0.047. Physics inputs are set only when the matching
     * surface type exists: roll is zeroed on the ground, and yaw comes from the roll input only
     * while on the ground.
     */
    private void updateControlSurfaces(float deltaTime) {
        final float ANGLE_SPEED = Mathf.toRadians(-40); // Maximum deflection angle.
        float inputSpeed = 4 * deltaTime;
        final boolean onGround = vehicle.isOnGround();

        float rollInput = viewHolder.dPadControls.getDeltaX();
        // Negated here; setPitchInput negates it again, so the vehicle receives the raw d-pad Y.
        float pitchInput = -viewHolder.dPadControls.getDeltaY();

        for (PieceView pieceView : wingPieces) {
            Object3D animationObject = pieceView.getAnimationObject();

            animationObject.quaternion.toEulerAngles(rotation);
            rotation.x = Mathf.lerp(rotation.x, rollInput * ANGLE_SPEED, inputSpeed);
            animationObject.quaternion.setFromEulerAngles(rotation);
        }

        for (PieceView pieceView : horizontalStabilizerPieces) {
            Object3D animationObject = pieceView.getAnimationObject();

            animationObject.quaternion.toEulerAngles(rotation);
            // Multiplying by side mirrors the deflection between the two halves of the stabilizer.
            rotation.x = Mathf.lerp(rotation.x, pitchInput * ANGLE_SPEED * pieceView.side, inputSpeed);
            animationObject.quaternion.setFromEulerAngles(rotation);
        }

        for (PieceView pieceView : verticalStabilizerPieces) {
            // Vertical stabilizers animate bone index 1 rather than the default animation object.
            Object3D animationObject = pieceView.getAnimationObjectAt(1);

            animationObject.quaternion.toEulerAngles(rotation);
            rotation.y = Mathf.lerp(rotation.y, ((onGround) ? rollInput : 0) * ANGLE_SPEED, inputSpeed);
            animationObject.quaternion.setFromEulerAngles(rotation);
        }

        if (!wingPieces.isEmpty()) {
            vehicle.setRollInput((onGround) ? 0 : rollInput);
        }
        if (!horizontalStabilizerPieces.isEmpty()) {
            vehicle.setPitchInput(-pitchInput);
        }
        if (!verticalStabilizerPieces.isEmpty()) {
            vehicle.setYawInput((onGround) ? rollInput : 0);
        }
    }

    /**
     * Steps to the next camera modulo the list size, e.g. index 3 of 4 wraps to 0. The previous
     * filter pass is always removed. A piece camera gets a night vision or telescopic pass from
     * its "filter" setting, while a TargetCamera is reset. The request flag is cleared here so one
     * click switches only once.
     */
    private void changeCamera() {
        GLRenderer renderer = activity.getRenderer();
        currentCameraIndex = (currentCameraIndex + 1) % cameras.size();
        Camera camera = cameras.get(currentCameraIndex);
        renderer.setCamera(camera);
        activity.runOnUiThread(showCurrentCameraIndexMsg);
        requestChangeCamera = false;

        PostProcessManager postProcessManager = renderer.getPostProcessManager();
        if (cameraFilterPass != null) {
            postProcessManager.removePass(cameraFilterPass);
            cameraFilterPass = null;
        }

        if (currentCameraIndex >= CAMERA_PIECE_START_INDEX) {
            ShaderPass shaderPass = null;
            PieceView pieceView = (PieceView) camera.getTag();
            if (pieceView != null) {
                int shaderFilterType = pieceView.config.getInt("filter", CameraPiece.FILTER_NONE);
                if (shaderFilterType == CameraPiece.FILTER_NIGHT_VISION) {
                    shaderPass = new NightVisionPass();
                } else if (shaderFilterType == CameraPiece.FILTER_TELESCOPIC_SIGHT) {
                    shaderPass = new TelescopicSightPass();
                }
            }
            if (shaderPass != null) {
                postProcessManager.addPass(shaderPass);
                cameraFilterPass = shaderPass;
            }
        } else {
            TargetCamera targetCamera = (TargetCamera) camera;
            targetCamera.reset();
        }
    }

    /**
     * While PLAYING the order matters: the camera switch and power toggle come first, the camera
     * position is read before the sounds use it, guns update before the physics step, inputs are
     * applied after it, and the gear flag is cleared last so every animate call in this frame sees
     * the click.
     */
    synchronized public void update(float deltaTime) {
        switch (state) {
            case PLAYING:
                if (requestChangeCamera && !cameras.isEmpty()) {
                    changeCamera();
                }

                if (powerButtonClicked) {
                    ArrayList<VehicleEngine> engines = vehicle.getEngines();
                    for (VehicleEngine engine : engines) {
                        // Each engine is toggled on its own, so engines in mixed states stay
                        // mixed.
                        engine.setPowered(!engine.isPowered());
                    }
                    powerButtonClicked = false;
                }

                activity.getActiveCamera().getWorldPosition(cameraWorldPosition);

                gunManagers.update(deltaTime);
                physicsManager.world.step(deltaTime);
                playVehicleEngineSounds();

                float throttle = viewHolder.throttleControls.getValue();
                // Any negative slider value becomes a fixed -0.2, e.g. -1 gives -0.2 while 0.7
                // passes through unchanged.
                vehicle.setThrottleInput(throttle >= 0 ? throttle : -0.2F);

                if (hasMainRotor) {
                    updateMainRotors();
                }
                updateControlSurfaces(deltaTime);

                for (PieceView pieceView : animatablePieces) {
                    AnimatablePiece animatablePiece = (AnimatablePiece) pieceView.piece;
                    animatablePiece.animate(deltaTime, this, pieceView);
                }
                playLandingGearRetractionSound();

                if (!activationButtonListeners.isEmpty()) {
                    for (PieceView pieceView : activationButtonListeners) {
                        // The button states are read again for each listener inside the loop.
                        boolean buttonIsDown = viewHolder.activationButton.isActionDown();
                        boolean buttonIsUp = viewHolder.activationButton.isActionUp();
                        ActivationButtonListener buttonListener = (ActivationButtonListener) pieceView.piece;
                        buttonListener.onButtonPress(this, pieceView, buttonIsDown, buttonIsUp);
                    }
                }

                // Piece cameras need no update here because they are parented to their piece's
                // view mesh.
                if (orbitControls != null) {
                    orbitControls.update();
                } else if (!cameras.isEmpty() && currentCameraIndex < CAMERA_PIECE_START_INDEX) {
                    TargetCamera targetCamera = (TargetCamera) cameras.get(currentCameraIndex);
                    targetCamera.update(deltaTime);
                }

                stageManager.update(deltaTime);

                if (challenge != null) {
                    challenge.update(deltaTime);
                }
                particleSystems.update(deltaTime);

                updateHUD(deltaTime);

                if (gearButtonClicked) {
                    gearButtonClicked = false;
                }
                break;
            case COLLIDED:
            case TIMES_UP:
            case LOSE:
                // Runs once per game over: sounds stop, the glitch pass is added and the message
                // window is posted. Because gameover is now true, later non-forced setState calls
                // cannot leave this state.
                if (!gameover) {
                    gameover = true;
                    activity.soundHandler.stopAll();
                    activity.getRenderer()
                            .getPostProcessManager()
                            .addPass(videoGlitchPass = new VideoGlitchPass(activity));

                    activity.runOnUiThread(this::showMessageWindow);
                }
                break;
            // COMPLETED does not set gameover, so this runs every frame; showMessageWindow returns
            // early once the window is visible.
            case COMPLETED:
                activity.soundHandler.stopAll();
                activity.runOnUiThread(this::showMessageWindow);
                break;
            case RESTART:
                restart();
                break;
            case EXIT:
                exit(true);
                break;
        }
    }

    /**
     * Every camera, including the piece cameras, takes the new aspect ratio.
     */
    public void onSurfaceChanged(Viewport viewport) {
        for (PerspectiveCamera camera : cameras) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        }
    }

    /**
     * The chase camera uses the vehicle size for its offsets. A vehicle of size (200, 120, 600)
     * gets a look offset of 30, a horizontal offset of -1050 and a vertical offset of 170; the
     * orbit copy gets -1500 and 220. Each piece camera sits at half the piece height and depth,
     * turned 180° around Y and parented to the piece's view mesh, so it also follows a piece that
     * breaks off.
     */
    private void createCameras() {
        TargetCamera targetCamera = new TargetCamera(45,
                ((PerspectiveCamera) activity.getActiveCamera()).getAspect(), 16, StageManager.FOG_END);

        // In debug mode the camera is driven by orbit controls.
        if (DebugMode.isEnabled(DebugMode.CHALLENGE)) {
            targetCamera.position.set(20000);
            orbitControls = new OrbitControls(targetCamera);
        }

        Vector3 vehicleSize = controllableVehicle.aabb.getSize();
        targetCamera.setRotationDamping(0.2F);
        targetCamera.setRotateSpeed(0.2F);
        targetCamera.setPositionDamping(0.8F);
        targetCamera.setViewMode(TargetCamera.ViewMode.CHASE_VIEW);
        targetCamera.setLookOffsetY(vehicleSize.y * 0.25F);
        targetCamera.setHorizontalOffset(-(vehicleSize.z + 450));
        targetCamera.setVerticalOffset((vehicleSize.y + 50));
        targetCamera.setTargetObject(vehicleMesh);
        targetCamera.setCameraRayTest(new CameraRayTest(physicsManager.world, vehicleBody));
        cameras.add(targetCamera);

        // The orbit camera is cloned from the chase camera and then given its own mode, offsets,
        // zoom range and a new ray test.
        TargetCamera targetCamera2 = (TargetCamera) targetCamera.clone();
        targetCamera2.setViewMode(TargetCamera.ViewMode.ORBIT_VIEW);
        targetCamera2.setHorizontalOffset(-(vehicleSize.z + 900));
        targetCamera2.setVerticalOffset((vehicleSize.y + 100));
        targetCamera2.setMinZoom(0.5F);
        targetCamera2.setMaxZoom(4);
        targetCamera2.setCameraRayTest(new CameraRayTest(physicsManager.world, vehicleBody));
        cameras.add(targetCamera2);

        for (PieceView pieceView : cameraPieces) {
            PerspectiveCamera camera = new PerspectiveCamera(targetCamera);
            camera.setTag(pieceView);
            camera.setParent(pieceView.viewMesh);
            camera.position.set(0, pieceView.piece.getHeight() / 2, pieceView.piece.getDepth() / 2);
            camera.rotateY(Mathf.PI);
            cameras.add(camera);
        }
    }

    /**
     * A main rotor takes the piece's rotated up axis as its forward axis, starts unpowered with
     * collective range 0, and sets the whole vehicle's auto-level factor to 1. Tail rotors and
     * other engines use the rotated +Z axis and keep only a quarter of the piece's y, e.g. y 80
     * becomes 20. Every engine gets its force from the piece and a sound named after its category,
     * loaded from "sounds/<category>.ogg".
     */
    private void createEngine(PieceView pieceView, final ArrayList<ShapeChild> shapes) {
        particleSystems.createExplosionParticleEmitters();

        VehicleEngine vehicleEngine;
        EnginePiece piece = (EnginePiece) pieceView.piece;
        EnginePiece.Category category = piece.getCategory();
        if (category == EnginePiece.Category.MAIN_ROTOR) {
            vehicle.setAutoLevelFactor(1);

            MainRotor mainRotor = new MainRotor();
            vehicleEngine = mainRotor;
            mainRotor.setForwardAxis(new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion));
            mainRotor.setBladeCount(pieceView.config.getInt("blade_count", piece.getDefaultBladeCount()));
            mainRotor.setBladeSize(piece.getScaledBladeSize(pieceView));
            mainRotor.setPowered(false);
            mainRotor.setCollectiveRange(0);
            mainRotor.setMaxCyclicPitchDegrees(pieceView.config.getInt("cyclic_pitch", 30));
            mainRotor.setMaxCyclicRollDegrees(pieceView.config.getInt("cyclic_roll", 30));
            mainRotor.localQuaternion.copy(pieceView.colliderMesh.quaternion);
            Vector3 rotorPosition = pieceView.colliderMesh.getWorldPosition();
            mainRotor.localPosition.set(pieceView.colliderMesh.position.x,
                    (rotorPosition.y - controllableVehicle.aabb.min.y), 0);
            mainRotor.setVisualObject(pieceView.viewMesh);
            mainRotor.setForwardForceMultiplier((byte) 5);

            hasMainRotor = true;
        } else if (category == EnginePiece.Category.TAIL_ROTOR) {
            TailRotor tailRotor = new TailRotor();
            vehicleEngine = tailRotor;
            tailRotor.setForwardAxis(new Vector3(0, 0, 1).applyQuaternion(pieceView.colliderMesh.quaternion));
            tailRotor.setBladeCount(pieceView.config.getInt("blade_count", piece.getDefaultBladeCount()));
            tailRotor.setBladeSize(piece.getScaledBladeSize(pieceView));
            tailRotor.setPowered(false);
            tailRotor.localPosition.copy(pieceView.colliderMesh.position).y *= 0.25F;
            tailRotor.localQuaternion.copy(pieceView.colliderMesh.quaternion);
            tailRotor.setVisualObject(pieceView.viewMesh);
        } else {
            vehicleEngine = new VehicleEngine();
            vehicleEngine.setForwardAxis(new Vector3(0, 0, 1).applyQuaternion(pieceView.colliderMesh.quaternion));
            vehicleEngine.localPosition.copy(pieceView.colliderMesh.position).y *= 0.25F;
            vehicleEngine.localQuaternion.copy(pieceView.colliderMesh.quaternion);
            vehicleEngine.setVisualObject(pieceView.getAnimationObject());
        }

        if (DebugMode.isEnabled(DebugMode.VEHICLE_ENGINE)) {
            final VehicleEngine finalVehicleEngine = vehicleEngine;
            // Debug drawing of the rotor and the engine's shapes after every physics step.
            physicsManager.world.addEventListener((EventListeners.OnPostStepListener) timeStep -> {
                Scene scene = activity.getScene();

                if (finalVehicleEngine instanceof MainRotor) {
                    MainRotor mainRotor = (MainRotor) finalVehicleEngine;
                    DebugDraw.drawMainRotor(scene, mainRotor);
                }

                for (ShapeChild shape : shapes) {
                    DebugDraw.drawShape(scene, vehicleBody, shape);
                }
            });
        }

        float engineForce = piece.calculateEngineForce(pieceView);
        vehicleEngine.setEngineForce(engineForce);
        vehicleEngine.setTag(pieceView);

        String soundName = category.value();
        activity.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);

        vehicleEngine.setShapes(shapes);
        vehicle.addEngine(vehicleEngine);
    }

    /**
     * The wheel center is the "Wheel" marker transformed by the collider pose into vehicle space.
     * Every LandingGearPiece is expected to provide that marker; only "Suspension" is optional.
     * The collision shape uses the floored radius × 0.8, e.g. 45 gives 36. The right axis is made
     * all-negative by abs().negate(), so mirrored gear ends up with the same axis: a rotated (1,
     * 0, 0) becomes (-1, 0, 0).
     */
    private void createWheel(PieceView pieceView) {
        Vector3 wheelCenter = new Vector3();
        LandingGearPiece piece = (LandingGearPiece) pieceView.piece;
        Marker wheelMarker = piece.getMarkerByName("Wheel");
        float wheelRadius = wheelMarker.getRadius();
        wheelMarker.getCenter(wheelCenter).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);

        PolyhedronShape wheelShape = physicsManager.getWheelShape(Mathf.floor(wheelRadius * 0.8F), 16, 12);
        // This shape child is left untagged; disconnectPiece and correctVehiclePosition rely on
        // that and handle the wheel through its VehicleWheel instead.
        ShapeChild wheelShapeChild = new ShapeChild(wheelShape, wheelCenter, null);
        wheelShapeChild.setContactMaterial(wheelContactMaterial);
        vehicleBody.children.add(wheelShapeChild);

        VehicleWheel wheel = new VehicleWheel();
        wheel.setTag(pieceView);
        wheel.setShapes(Collections.singletonList(wheelShapeChild));
        wheel.setUpAxis(new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion));
        wheel.setRightAxis(new Vector3(-1, 0, 0).applyQuaternion(pieceView.colliderMesh.quaternion).abs().negate());
        wheel.setRadius(wheelRadius);
        wheel.setFrictionSlip(0.3F);
        wheel.localPosition.copy(wheelCenter);
        wheel.localQuaternion.copy(pieceView.colliderMesh.quaternion);
        wheel.setRollInfluence(0.01F);
        wheel.setVisualObject(pieceView.getAnimationObjectAt(wheelMarker.boneIndex), false);
        wheel.setChassisBody(vehicleBody);

        Marker suspensionMarker = piece.getMarkerByName("Suspension");
        if (suspensionMarker != null) {
            final Object3D animationObject = pieceView.getAnimationObjectAt(suspensionMarker.boneIndex);
            final float originalAnimationObjectY = animationObject.position.y;
            float vehicleMass = vehicleBody.getMass();
            VehicleWheel.SuspensionOptions suspensionOptions = new VehicleWheel.SuspensionOptions();
            // Stiffness scales with the whole vehicle mass set before the piece loop, e.g. spring
            // 4 and mass 1000 give 4 × 5 × 1000 = 20000. The travel limit is the bone's initial
            // distance from its parent along y.
            suspensionOptions.stiffness = (pieceView.config.getInt("spring", LandingGearPiece.DEFAULT_SPRING_FACTOR) * 5) * vehicleMass;
            suspensionOptions.damping = pieceView.config.getInt("damper", LandingGearPiece.DEFAULT_DAMPER_FACTOR);
            suspensionOptions.maxDistance = Math.abs(originalAnimationObjectY);
            wheel.setSuspensionOptions(suspensionOptions);

            // The suspension bone is offset from its original y by the wheel's interpolated
            // suspension distance on every visual update.
            wheel.setOnUpdateVisualObjectListener(() -> animationObject.position.y = originalAnimationObjectY + wheel.getSuspensionOptions().interpolatedDistance);
        }

        if (DebugMode.isEnabled(DebugMode.VEHICLE_WHEEL)) {
            physicsManager.world.addEventListener((EventListeners.OnPostStepListener) timeStep -> DebugDraw.drawWheel(activity.getScene(), wheel));
        }

        vehicle.addWheel(wheel);
    }

    public Body getVehicleBody() {
        return vehicleBody;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Valid only after createCameras, since index 0 is the chase camera.
     */
    public TargetCamera getCamera() {
        return (TargetCamera) cameras.get(0);
    }

    @Override
    public void onPreLoad() {
        // Goes through the non-forced setState, which works on a restart because restart clears
        // gameover before asking the activity to reload.
        setState(State.LOADING);
        activity.preloaderDialog.show();
    }

    /**
     * Hides the editor UI and builds the HUD. The throttle slider starts at 1 only when the
     * vehicle throttle is exactly 1, as after a high-altitude challenge start, and at 0 otherwise.
     * The renderer camera and the PLAYING state are set only at the end of a drawn frame, together
     * with the request to close the preloader.
     */
    @Override
    public void onPostLoad() {
        scene.removeChild(activity.getVisualGrid());
        activity.setDefaultToolSelected();

        activity.findViewById(R.id.LLColumnLeft).setVisibility(View.GONE);
        activity.findViewById(R.id.LLColumnRight).setVisibility(View.GONE);

        viewHolder = new ViewHolder(activity);
        viewHolder.container.setVisibility(View.VISIBLE);

        viewHolder.throttleControls.setValue(vehicle.getThrottleInput() != 1 ? 0.0F : 1.0F);
        viewHolder.throttleControls.setStep(1);
        viewHolder.gearButton.setOnClickListener(view -> gearButtonClicked = true);
        viewHolder.powerButton.setOnClickListener(view -> powerButtonClicked = true);

        if (gunManagers.isEnabled()) {
            // Selects the first gun before the shoot button can be pressed.
            gunManagers.next();
            // The listener returns true to consume the touch, and cancel is treated like release
            // so a gun never keeps firing after the gesture is interrupted.
            viewHolder.shootButton.setOnTouchListener((view, event) -> {
                if (gunManagers.isEnabled()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            gunManagers.getSelected().setShooting(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            gunManagers.getSelected().setShooting(false);
                            break;
                    }
                }
                return true;
            });
            viewHolder.shootButton.setVisibility(View.VISIBLE);

            viewHolder.gunButton.setOnClickListener(view -> gunManagers.next());
            viewHolder.gunButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gunButton.setVisibility(View.GONE);
            viewHolder.shootButton.setVisibility(View.GONE);
        }

        viewHolder.activationButton.setVisibility(!activationButtonListeners.isEmpty() ? View.VISIBLE : View.GONE);

        // Pausing from the HUD follows the same path as the back key.
        viewHolder.pauseButton.setOnClickListener(view -> onBackPressed());
        viewHolder.cameraButton.setOnClickListener(view -> requestChangeCamera = true);

        switch (activity.getUnit()) {
            case IMPERIAL:
                viewHolder.speedIndicator.setSuffix("MPH");
                viewHolder.altitudeIndicator.setSuffix("FT");
                break;
            case METRIC:
                viewHolder.speedIndicator.setSuffix("KM/H");
                viewHolder.altitudeIndicator.setSuffix("M");
                break;
            case NAUTICAL:
                viewHolder.speedIndicator.setSuffix("KTS");
                viewHolder.altitudeIndicator.setSuffix("FT");
                break;
        }

        if (challenge != null) {
            for (Element element : challenge.elements) {
                // Each challenge element gets a radar marker keyed by its object id.
                viewHolder.radar.addMarker(element.object.id, element.object.position);
            }
            viewHolder.topPanel.setVisibility(View.VISIBLE);
        }

        particleSystems.addToScene();

        final GLRenderer renderer = activity.getRenderer();
        activity.getGLView().setRenderContinuously(true);
        renderer.runOnEndDrawFrame(() -> {
            renderer.setCamera(cameras.get(0));
            activity.setRequestClosePreloaderDialog(true);
            setState(State.PLAYING);
        });
    }

    /**
     * Pieces are registered, guns collected, and the challenge fetched before setupVehicle,
     * because setTakeoffPosition reads the challenge's start pose. The weather comes from the
     * challenge, or is random without one. createCameras needs the finished body and bounding box,
     * and the challenge is initialized last.
     */
    @Override
    public void onLoad() {
        // Initialize pieces relationships.
        for (Object3D object3D : activity.objects) {
            if (PieceHelper.isPiece(object3D)) {
                PieceView pieceView = (PieceView) object3D.getTag();
                if (pieceView.piece instanceof GunPiece) {
                    gunManagers.add(pieceView);
                }
                controllableVehicle.addPiece(pieceView);
            }
        }

        SceneUtils.setupLights(scene);

        challenge = Challenge.getInstance(this);
        if (challenge != null) {
            stageManager.setWeather(challenge.getWeather());
        } else {
            StageManager.Weather[] weathers = StageManager.Weather.values();
            int weatherOrdinal = Mathf.randomInt(0, weathers.length - 1);
            stageManager.setWeather(weathers[weatherOrdinal]);
        }
        scene.addChild(stageManager.load());

        setupVehicle();
        physicsManager.setupStage(stageManager);
        // Registers this instance so onBeginContact and onSolveContact receive the world's
        // contacts.
        physicsManager.world.addEventListener(this);

        createCameras();

        SceneUtils.setupShadows(activity.getRenderer(), vehicleMesh, controllableVehicle.aabb.getSize());

        if (challenge != null) {
            challenge.init();
        }
    }

    public State getState() {
        return state;
    }

    synchronized public void setState(State state) {
        setState(state, false);
    }

    /**
     * forceChange is the only way out of a latched game over; the message window uses it for
     * RESTART and EXIT.
     */
    synchronized public void setState(State state, boolean forceChange) {
        if (!forceChange && gameover) {
            return;
        }
        this.state = state;
    }

    /**
     * The window is hidden and the flag cleared only in onAnimationEnd, so the window still counts
     * as visible while it is closing.
     */
    private void closeMessageWindow() {
        final View messageWindow = activity.findViewById(R.id.LLVehicleControlMessageWindow);
        Animation closeAnimation = AnimationUtils.loadAnimation(activity, R.anim.message_window_close);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageWindow.setVisibility(View.GONE);
                messageWindowVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        messageWindow.startAnimation(closeAnimation);
    }

    /**
     * Inflates the window stub the first time it is needed, then returns early if the window is
     * already showing. The positive button resumes when the game was PAUSED and restarts
     * otherwise; the neutral button exits. Both listeners are reassigned every time the window
     * opens.
     */
    private void showMessageWindow() {
        View messageWindow = activity.findViewById(R.id.LLVehicleControlMessageWindow);
        if (messageWindow == null) {
            ((ViewStub) activity.findViewById(R.id.VSVehicleControlMessageWindow)).inflate();
            messageWindow = activity.findViewById(R.id.LLVehicleControlMessageWindow);
        }
        if (messageWindowVisible) {
            return;
        }
        messageWindowVisible = true;

        MenuButton positiveButton = messageWindow.findViewById(R.id.BTPositive);
        MenuButton neutralButton = messageWindow.findViewById(R.id.BTNeutral);

        positiveButton.setOnClickListener(view -> {
            activity.soundHandler.play("menu_touch_button_2");
            // The state is read when the button is clicked, not when the window opened.
            if (state == State.PAUSED) {
                activity.soundHandler.resumeAll();
                closeMessageWindow();
                setState(State.PLAYING);
            } else {
                activity.preloaderDialog.show();
                closeMessageWindow();
                setState(State.RESTART, true);
            }
        });
        neutralButton.setOnClickListener(view -> {
            activity.soundHandler.play("menu_touch_button_2");
            activity.preloaderDialog.show();
            closeMessageWindow();
            setState(State.EXIT, true);
        });

        TextView msgView = messageWindow.findViewById(R.id.TVMessage);
        msgView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        messageWindow.findViewById(R.id.FLResult).setVisibility(View.GONE);

        // Stays 0 for PAUSED and COMPLETED; it is applied only when gameover is set, which happens
        // only in the three end states that assign a message.
        int msgId = 0;
        positiveButton.setText(R.string.restart);
        switch (state) {
            case PAUSED:
                msgView.setText(R.string.game_paused);
                positiveButton.setText(R.string.resume);
                break;
            case COLLIDED:
                msgId = R.string.you_crashed;
                break;
            case TIMES_UP:
                msgId = R.string.times_up;
                break;
            case LOSE:
                msgId = R.string.you_lose;
                break;
            case COMPLETED:
                msgView.setText(R.string.challenge_completed);
                messageWindow.findViewById(R.id.FLResult).setVisibility(View.VISIBLE);
                TextView TVTotalTime = messageWindow.findViewById(R.id.TVTotalTime);
                TVTotalTime.setText(Clock.toClockString(challenge.getTotalTime()));
                break;
        }
        // End states switch to the accent color and override the text with the chosen message.
        if (gameover) {
            msgView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
            msgView.setText(msgId);
        }

        messageWindow.setVisibility(View.VISIBLE);

        Animation showAnimation = AnimationUtils.loadAnimation(activity, R.anim.message_window_show);
        messageWindow.startAnimation(showAnimation);
    }

    public StageManager getStageManager() {
        return stageManager;
    }

    /**
     * destroyAll is true when leaving for good: the shadow map renderer is destroyed and the
     * activity notified. A restart passes false and keeps the shadow renderer. Pieces are restored
     * to the scene before vehicleMesh is removed so their meshes are reparented first.
     */
    synchronized private void exit(boolean destroyAll) {
        GLRenderer renderer = activity.getRenderer();

        if (destroyAll) {
            renderer.getShadowMapRenderer().onDestroy();
            renderer.setShadowMapRenderer(null);
        }

        PostProcessManager postProcessManager = renderer.getPostProcessManager();

        // Turn off everything.
        activity.soundHandler.stopAll();
        if (videoGlitchPass != null) {
            postProcessManager.removePass(videoGlitchPass);
            videoGlitchPass = null;
        }
        if (cameraFilterPass != null) {
            postProcessManager.removePass(cameraFilterPass);
            cameraFilterPass = null;
        }

        for (PieceView pieceView : animatablePieces) {
            AnimatablePiece animatablePiece = (AnimatablePiece) pieceView.piece;
            animatablePiece.onDestroyAnimation(this, pieceView);
        }
        animatablePieces.clear();
        restoreAllPiecesToScene();

        scene.removeChild(vehicleMesh);
        // Clearing the tag stops the body from being recognised as the vehicle in onSolveContact.
        vehicleBody.setTag(null);

        physicsManager.destroy();
        stageManager.destroy();
        particleSystems.onDestroy();
        gunManagers.onDestroy();
        if (challenge != null) {
            challenge.onDestroy();
        }

        removeAllVehicleEngineSounds();

        if (destroyAll) {
            activity.onExitVehicleControl();
        }
    }

    /**
     * gameover is cleared before the activity restarts, so the non-forced setState calls of the
     * next session take effect.
     */
    synchronized private void restart() {
        exit(false);
        gameover = false;
        activity.onRestartVehicleControl();
    }

    /**
     * Puts every piece back at its stored origin pose under the scene with its animation reset,
     * then nulls the stored pose and empties the list, so it runs only once per session.
     */
    private void restoreAllPiecesToScene() {
        for (PieceView pieceView : controllableVehicle.pieces) {
            pieceView.connected = false;
            pieceView.connectedPieces.clear();

            pieceView.colliderMesh.position.copy(pieceView.originPosition);
            pieceView.colliderMesh.quaternion.copy(pieceView.originQuaternion);
            pieceView.colliderMesh.setParent(scene);
            scene.addChild(pieceView.viewMesh);
            pieceView.updateViewMeshTransform();
            pieceView.resetAnimationObjectTransform();

            pieceView.originPosition = null;
            pieceView.originQuaternion = null;
        }
        controllableVehicle.pieces.clear();
    }

    /**
     * Pausing is only possible while PLAYING and with no message window open.
     */
    public void onBackPressed() {
        if (state != State.PLAYING) {
            return;
        }
        if (messageWindowVisible) {
            return;
        }
        setState(State.PAUSED);
        activity.soundHandler.pauseAll();
        activity.soundHandler.play("menu_touch_button_1");
        showMessageWindow();
    }

    /**
     * Only contacts of the vehicle body itself count, and bullet contacts never do. Walls, water
     * and challenge elements end the game; any other body, such as the ground, does not. After a
     * game over the setState call has no effect.
     */
    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        // Ignore contact with bullets.
        if (contactDetails.bodyA.getTag() instanceof Bullet || contactDetails.bodyB.getTag() instanceof Bullet) {
            return;
        }

        if (contactDetails.bodyA != vehicleBody && contactDetails.bodyB != vehicleBody) {
            return;
        }

        // Collisions with walls, water or challenge elements.
        if (ArrayUtils.contains(physicsManager.wallBodies, contactDetails.bodyA)
                || ArrayUtils.contains(physicsManager.wallBodies, contactDetails.bodyB)
                || contactDetails.bodyA == physicsManager.waterBody
                || contactDetails.bodyB == physicsManager.waterBody
                || contactDetails.bodyA.getTag() instanceof Element
                || contactDetails.bodyB.getTag() instanceof Element) {
            setState(State.COLLIDED);
        }
    }

    /**
     * Above an impulse of 500000 a vehicle piece breaks off. A shape counts as a vehicle piece
     * when its body is tagged with a VehicleControl and the shape with a PieceView, and exactly
     * one side must qualify. Wheel shapes carry no tag, so wheels never break off here.
     */
    @Override
    public void onSolveContact(ContactDetails contactDetails, ContactConstraint contactConstraint, float impulse) {
        if (impulse > 500000) {
            boolean opponentA = contactDetails.bodyA.getTag() instanceof VehicleControl
                    && contactDetails.shapeA.getTag() instanceof PieceView;
            boolean opponentB = contactDetails.bodyB.getTag() instanceof VehicleControl
                    && contactDetails.shapeB.getTag() instanceof PieceView;

            if ((opponentA || opponentB) && !(opponentA && opponentB)) {
                disconnectPiece((PieceView) (opponentA ? contactDetails.shapeA : contactDetails.shapeB).getTag(), false);
            }
        }
    }

    public Challenge getChallenge() {
        return challenge;
    }

    /**
     * Drops the sound of every engine category, whether or not one was loaded.
     */
    private void removeAllVehicleEngineSounds() {
        for (EnginePiece.Category category : EnginePiece.Category.values()) {
            activity.soundHandler.removeSound(category.value());
        }
    }

    /**
     * An entry set to true means some remaining engine has that category; only the sounds of
     * categories left at false are removed. For example, if a single TAIL_ROTOR engine remains,
     * every other category loses its sound.
     */
    private void checkVehicleEngineSounds() {
        EnginePiece.Category[] categories = EnginePiece.Category.values();
        boolean[] categoriesToRemove = new boolean[categories.length];

        ArrayList<VehicleEngine> engines = vehicle.getEngines();
        for (VehicleEngine vehicleEngine : engines) {
            PieceView pieceView = (PieceView) vehicleEngine.getTag();
            EnginePiece enginePiece = (EnginePiece) pieceView.piece;
            int index = ArrayUtils.indexOf(categories, enginePiece.getCategory());
            categoriesToRemove[index] = true;
        }

        for (int i = 0; i < categoriesToRemove.length; i++) {
            if (!categoriesToRemove[i]) {
                activity.soundHandler.removeSound(categories[i].value());
            }
        }
    }

    /**
     * For each category except UNKNOWN and TAIL_ROTOR, the engines' rotation factors are averaged.
     * The average sets the pitch between 0.5 and 1.3 and scales the distance-based volume, with a
     * floor of 0.1. Two engines at 0.4 and 0.8 average 0.6, giving pitch 0.98 and a factor of 0.6.
     * A category without engines averages 0, so its pitch is 0.5 and its factor 0.1.
     */
    private void playVehicleEngineSounds() {
        if (!activity.soundHandler.isEnabled()) {
            return;
        }

        ArrayList<VehicleEngine> engines = vehicle.getEngines();
        if (engines.isEmpty()) {
            return;
        }

        EnginePiece.Category[] categories = EnginePiece.Category.values();
        // Squared distance from the vehicle to the camera position captured at the start of this
        // frame, shared by every category.
        float distance = vehicleMesh.position.distanceToSq(cameraWorldPosition);
        for (EnginePiece.Category category : categories) {
            if (category == EnginePiece.Category.UNKNOWN || category == EnginePiece.Category.TAIL_ROTOR) {
                continue;
            }

            float rotationVelocity = 0;
            int engineCount = 0;
            for (VehicleEngine vehicleEngine : engines) {
                PieceView pieceView = (PieceView) vehicleEngine.getTag();
                EnginePiece enginePiece = (EnginePiece) pieceView.piece;
                if (enginePiece.getCategory() == category) {
                    rotationVelocity += vehicleEngine.getRotationFactor();
                    engineCount++;
                }
            }

            if (engineCount > 0) {
                rotationVelocity /= engineCount;
            }

            final float minPitch = 0.5F;
            final float maxPitch = 1.3F;
            final float minVolume = 0.1F;
            final float maxDistance = 6000;

            float pitch = Mathf.lerp(minPitch, maxPitch, rotationVelocity);
            float volume = SoundUtils.calculateVolume(distance, maxDistance) * Math.max(rotationVelocity, minVolume);
            activity.soundHandler.play(category.value(), volume, pitch);
        }
    }

    /**
     * Of all landing gear currently animating, only the one nearest the camera sets the volume;
     * when none is animating the sound is stopped.
     */
    private void playLandingGearRetractionSound() {
        if (!activity.soundHandler.isEnabled()) {
            return;
        }

        float shortestDistance = Float.MAX_VALUE;
        for (PieceView pieceView : animatablePieces) {
            if (pieceView.piece instanceof LandingGearPiece) {
                LandingGearPiece landingGearPiece = (LandingGearPiece) pieceView.piece;
                if (landingGearPiece.isAnimating(this, pieceView)) {
                    pieceView.viewMesh.getWorldPosition(tmpVector);
                    float distance = tmpVector.distanceToSq(cameraWorldPosition);
                    if (distance < shortestDistance) {
                        shortestDistance = distance;
                    }
                }
            }
        }

        if (shortestDistance < Float.MAX_VALUE) {
            float volume = SoundUtils.calculateVolume(shortestDistance, 2000, 0.01F, 0.8F);
            activity.soundHandler.play("landing_gear_retraction", volume);
        } else {
            activity.soundHandler.stop("landing_gear_retraction");
        }
    }

    /**
     * A vehicle with a main rotor and no wings returns early and keeps its current area. Otherwise
     * the x and z extents of all wing boxes together are scaled by 0.03125 / 32 = 1/1024, e.g. x
     * from -1024 to 1024 gives 2 and z from -256 to 256 gives 0.5, for an area of 1. With no wings
     * the extents overflow to infinity, are zeroed, and the area clamps to 0.00001.
     */
    private void updateWingArea() {
        if (hasMainRotor && wingPieces.isEmpty()) {
            return;
        }

        float MIN_LENGTH = Float.MAX_VALUE;
        float MIN_WIDTH = Float.MAX_VALUE;
        float MAX_LENGTH = -Float.MAX_VALUE;
        float MAX_WIDTH = -Float.MAX_VALUE;

        Box3 aabb = new Box3();
        for (PieceView pieceView : wingPieces) {
            pieceView.computeBoundingBox(aabb);
            MIN_LENGTH = Math.min(MIN_LENGTH, aabb.min.x);
            MAX_LENGTH = Math.max(MAX_LENGTH, aabb.max.x);
            MIN_WIDTH = Math.min(MIN_WIDTH, aabb.min.z);
            MAX_WIDTH = Math.max(MAX_WIDTH, aabb.max.z);
        }

        float scale = 0.03125F;
        float length = (MAX_LENGTH - MIN_LENGTH) * scale / 32;
        float width = (MAX_WIDTH - MIN_WIDTH) * scale / 32;

        if (Float.isInfinite(length)) {
            length = 0;
        }
        if (Float.isInfinite(width)) {
            width = 0;
        }

        vehicle.setWingArea(Math.max(0.00001F, length * width));
    }

    /**
     * True only from a gear button click until the end of the next PLAYING frame; meant to be read
     * from piece callbacks during update.
     */
    public boolean isGearButtonClicked() {
        return gearButtonClicked;
    }
}
